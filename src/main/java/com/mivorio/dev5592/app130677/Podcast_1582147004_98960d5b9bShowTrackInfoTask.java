/*
 * Runnable used when an item is shown without fetched details. It removes dialog 3 and clears
 * pendingTask and pendingTrackItem. It fills the outer object's fields with the item's title and
 * description and empty strings for the rest, then opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows only the item's title and description, with every other track info field cleared.
 */
final class Podcast_1582147004_98960d5b9bShowTrackInfoTask implements Runnable {

    Podcast_1582147004_98960d5b9bShowTrackInfoTask(Podcast_1582147004_98960d5b9b outer,
                      AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        // Called before showingTrackInfo is set, so the controls see the flag's previous value.
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    /**
     * Item whose title and description are copied into the outer object.
     */
    private final AudioItem item;

    private final Podcast_1582147004_98960d5b9b outer;
}
