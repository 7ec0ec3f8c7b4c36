package com.mivorio.dev5592.app130677;

final class Podcast34443$17
    implements Runnable {

    final Podcast34443 this$0;
    final AudioItem     val$item;

    Podcast34443$17(Podcast34443 podcast34443, AudioItem audioitem) {
        this.this$0 = podcast34443;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 using only the item's title and description, with every other field
        // blank.
        this$0.removeDialog(3);
        this$0.pendingTrackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
