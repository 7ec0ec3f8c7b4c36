/*
 * Runs the no-metadata branch of a lookup on outer. Dialog 3 goes away, and currentTask and
 * pendingAudioItem are cleared. The trackInfo fields take the item's title and description, and
 * every other text field is set to the empty string.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows only the item's own details, with the same field values as the null-trackInfo case in
 * Podcast689TrackInfoLoadedCallback.
 */
final class Podcast689ShowTrackInfoRunnable implements Runnable {
    final Podcast689 outer;
    final AudioItem item;
    Podcast689ShowTrackInfoRunnable(Podcast689 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.currentTask = null;
        // Unlike Podcast689TrackInfoLoadedCallback, this refresh runs before the fields below are updated.
        outer.pendingAudioItem = null;
        // Cache values in variables
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Refresh UI from variables
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Show local track information
        outer.showDialog(2);
    }
}
