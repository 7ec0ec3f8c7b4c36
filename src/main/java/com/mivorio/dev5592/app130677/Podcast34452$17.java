package com.mivorio.dev5592.app130677;

/**
 * Shows dialog 2 like the track info callback, but without artist, album or year; the item's title
 * and description are still set.
 */
final class Podcast34452$17 implements Runnable {
    final Podcast34452 outer;
    final AudioItem item;

    Podcast34452$17(Podcast34452 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingInfoItem = null;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
