/*
 * Fallback runnable for Podcast25640 that shows dialog 2 for an AudioItem when no tag values are
 * available. It removes dialog 3, clears trackInfoTask and pendingItem, sets artist, album, year
 * and Shoutcast to empty strings, and takes title and description from the item.
 */
package com.mivorio.dev5592.app130677;

final class Podcast25640ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Podcast25640 podcast;


    Podcast25640ShowTrackInfoRunnable(Podcast25640 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }


    @Override
    public final void run() {
        // Fallback with no metadata: only the item's title and description are filled.
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        // Unlike the callback with track info, pendingItem is cleared here before the fields are
        // set.
        this.podcast.pendingItem = null;
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        // The scroll resets so the dialog opens at the top, and trackInfoShowing is set before
        // showDialog(2).
        this.podcast.trackInfoScrollY = 0;

        this.podcast.trackInfoShowing = true;
        this.podcast.showDialog(2);
    }


}
