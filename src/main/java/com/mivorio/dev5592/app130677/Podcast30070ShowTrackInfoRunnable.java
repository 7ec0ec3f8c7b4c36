/*
 * Runnable for Podcast30070 that removes dialog 3 and clears backgroundTask and pendingItem to end
 * the pending request. It then shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev5592.app130677;

final class Podcast30070ShowTrackInfoRunnable implements Runnable {
    final Podcast30070 owner;
    final AudioItem item;

    Podcast30070ShowTrackInfoRunnable(Podcast30070 podcast, AudioItem item) {
       owner = podcast;
       this.item = item;
    }

    /**
     * Fills the track fields from the item alone, leaving artist, album, year and station status empty,
     * then shows dialog 2.
     */
    @Override public final void run() {
        owner.removeDialog(3);
        owner.backgroundTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Every display starts scrolled to the top, and showingTrackInfo is set before
        // showDialog(2).
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
