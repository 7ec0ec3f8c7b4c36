/*
 * Runnable that switches the outer podcast screen from dialog 3 to dialog 2 for one item. It fills
 * the shared info fields from the item's title and description, blanks the other tag fields and
 * clears the pending task and item first.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows dialog 2 like the track info callback, but without artist, album or year; the item's title
 * and description are still set.
 */
final class Podcast34452ShowTrackInfoRunnable implements Runnable {
    final Podcast34452 outer;
    final AudioItem item;

    Podcast34452ShowTrackInfoRunnable(Podcast34452 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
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
        // The info view always opens scrolled to the top, even if an earlier item was scrolled
        // down.
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
