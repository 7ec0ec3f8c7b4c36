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
        Podcast34452.access$4700(this.outer);
        Podcast34452.access$4900(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Podcast34452.access$4500(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
