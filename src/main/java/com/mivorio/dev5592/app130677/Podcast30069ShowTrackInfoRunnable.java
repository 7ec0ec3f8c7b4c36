/*
 * Runnable for Podcast30069 that removes dialog 3, ends the lookup by clearing trackInfoTask and
 * trackInfoItem, fills the fields from the item alone and shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows the track-info dialog with only the title and description of item. Every other field is
 * empty.
 */
final class Podcast30069ShowTrackInfoRunnable implements Runnable {
    final Podcast30069 podcast;

    final AudioItem item;

    Podcast30069ShowTrackInfoRunnable(final Podcast30069 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // In this path the change notice goes out before the fields are filled.
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll resets to the top, and showingTrackInfo is set before showDialog(2).
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
