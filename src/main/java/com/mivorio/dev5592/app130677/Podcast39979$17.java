package com.mivorio.dev5592.app130677;

final class Podcast39979$17
implements Runnable {
    final Podcast39979 this$0;
    final AudioItem val$item;

    Podcast39979$17(Podcast39979 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    /**
     * Shows the item's own title and description with the other track fields blank. Here the pending
     * item is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
