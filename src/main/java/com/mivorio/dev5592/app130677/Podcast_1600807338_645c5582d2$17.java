package com.mivorio.dev5592.app130677;

final class Podcast_1600807338_645c5582d2$17 implements Runnable {
    final Podcast_1600807338_645c5582d2 this$0;
    final AudioItem val$item;

    Podcast_1600807338_645c5582d2$17(final Podcast_1600807338_645c5582d2 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This path has no track info. Only title and description are filled, and the other fields
        // are set to empty strings.
        this.this$0.removeDialog(3);
        this$0.pendingTask = null;
        // Here access$4900 runs before the fields are filled, which is earlier than in the
        // TrackInfoCallback path.
        this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
