/*
 * Runnable that opens dialog 2 for an item without tag data. After removing dialog 3 and clearing
 * pendingTask and pendingItem, it writes the item's title and description into the owner's track
 * fields. It blanks artist, album, year and shoutcast, resets the scroll offset and sets
 * showingTrackInfo before the show call.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows the same dialog as TrackInfoDialogCallback, but without any track metadata.
 */
final class Podcast688ShowTrackInfoTask implements Runnable {
    final Podcast688 owner;

    /**
     * Private, unlike owner; only run reads it.
     */
    private final AudioItem item;

    Podcast688ShowTrackInfoTask(Podcast688 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Shows the info dialog with only the item's title and description
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        // Cleared before the fields below are filled.
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // TODO: this is essentially a copy of TrackInfoDialogCallback.onTrackInfo; we should find a way
        // to refactor them into using the same code
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
