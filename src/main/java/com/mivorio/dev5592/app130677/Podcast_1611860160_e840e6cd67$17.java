package com.mivorio.dev5592.app130677;

final class Podcast_1611860160_e840e6cd67$17 implements Runnable {
    final Podcast_1611860160_e840e6cd67 this$0;
    final AudioItem val$item;

    Podcast_1611860160_e840e6cd67$17(Podcast_1611860160_e840e6cd67 podcast, AudioItem item) {
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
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
