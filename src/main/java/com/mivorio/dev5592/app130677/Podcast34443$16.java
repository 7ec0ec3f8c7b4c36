package com.mivorio.dev5592.app130677;

final class Podcast34443$16 implements TrackInfoTask.Listener {

    final Podcast34443 this$0;
    final AudioItem     val$item;

    Podcast34443$16(Podcast34443 podcast34443, AudioItem audioitem) {
        this.this$0 = podcast34443;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTrackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Title and description always come from the item. Without track info, artist, album and
        // year fall back to empty strings.
        this$0.trackInfoArtist = artist;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
