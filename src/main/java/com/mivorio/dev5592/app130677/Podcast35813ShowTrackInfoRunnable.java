/*
 * Fallback for a Podcast35813 that displays dialog 2 without lookup data. Dialog 3 is removed and
 * pendingTask and pendingAudioItem are both cleared before any field is written; showingTrackInfo
 * is set and the scroll reset before showDialog(2) runs.
 */
package com.mivorio.dev5592.app130677;

final class Podcast35813ShowTrackInfoRunnable implements Runnable {
    final Podcast35813 owner;
    final AudioItem item;

    Podcast35813ShowTrackInfoRunnable(Podcast35813 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with the other track fields empty.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
