/*
 * No-metadata branch of a lookup for Podcast742. Dialog 3 is removed, both pending references are
 * cleared, and the track fields are filled from the item before showDialog(2) runs.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows the item's own title and description with the other track fields blanked, then dialog 2.
 */
final class Podcast742ShowTrackInfoRunnable implements Runnable {
    final Podcast742 owner;
    final AudioItem item;

    Podcast742ShowTrackInfoRunnable(Podcast742 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // pendingTask and pendingItem are both cleared, as in Podcast742TrackInfoLoadedCallback,
        // so neither still refers to the finished lookup.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        // These fields are blanked so values left from an earlier track are not shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The scroll offset returns to 0 for the new item.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
