/*
 * Runnable bound to one Podcast35811 and AudioItem. run() removes dialog 3 and clears pendingTask
 * and pendingAudioItem. It then writes the item's title and description, empty artist, album, year
 * and shoutcast, a scroll of 0 and showingTrackInfo, and only then calls showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Fallback that shows only the item's own title and description, with all other fields emptied.
 */
final class Podcast35811ShowTrackInfoRunnable implements Runnable {
    final Podcast35811 podcast;

    final AudioItem item;

    Podcast35811ShowTrackInfoRunnable(Podcast35811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo=true;
        podcast.showDialog(2);
    }
}
