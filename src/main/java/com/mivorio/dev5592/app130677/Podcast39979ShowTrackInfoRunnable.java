/*
 * For Podcast39979, opens the track info dialog for one item without any tag data, as a Runnable
 * rather than a TrackInfoTask listener. It refers to dialogs through the owner's named constants
 * instead of literal ids.
 */
package com.mivorio.dev5592.app130677;

final class Podcast39979ShowTrackInfoRunnable
implements Runnable {
    final Podcast39979 owner;
    final AudioItem item;

    Podcast39979ShowTrackInfoRunnable(Podcast39979 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the item's own title and description with the other track fields blank. Here the pending
     * item is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Podcast39979.DIALOG_ID_GETTING_TRACK_INFO);
        // The task and the pending item are both cleared, so the owner keeps no reference to this
        // lookup.
        this.owner.infoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Podcast39979.DIALOG_ID_TRACK_INFO);
    }
}
