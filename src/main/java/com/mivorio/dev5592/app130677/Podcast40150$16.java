package com.mivorio.dev5592.app130677;

final class Podcast40150$16 implements TrackInfoTask.Listener {
	final Podcast40150 this$0;
	final AudioItem val$item;
	
	Podcast40150$16(Podcast40150 this$0, AudioItem item) { this.this$0 = this$0; val$item = item; }
	
	@Override public final void onTrackInfo(final String title, final String album, final String artist, final String year) {

        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Artist, album and year come from the file's tag, blank where it has none, so values
        // from a track shown earlier never carry over.
        this$0.trackInfoArtist = artist;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), which follows the prepared fields.
        this$0.showingTrackInfo = true;
        this$0.gettingTrackInfo = null;
        this$0.showDialog(2);
	}
}
