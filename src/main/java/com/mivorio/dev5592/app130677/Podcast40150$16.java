package com.mivorio.dev5592.app130677;

final class Podcast40150$16 implements TrackInfoCallback {
	final Podcast40150 this$0;
	final AudioItem val$item;
	
	Podcast40150$16(Podcast40150 this$0, AudioItem item) { this.this$0 = this$0; val$item = item; }
	
	@Override public final void onTrackInfo(final TrackInfo info) {

        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
    
        // A null info blanks artist, album and year, so values from a track shown earlier never
        // carry over.
        if (info != null) {
        	this$0.trackInfoArtist = info.artist;
        	this$0.trackInfoAlbum = info.album;
        	this$0.trackInfoYear = info.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        // The flag is set before showDialog(2), which follows the prepared fields.
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoPlayState();
        this$0.showDialog(2);
	}
}
