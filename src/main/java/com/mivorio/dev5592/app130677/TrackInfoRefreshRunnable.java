package com.mivorio.dev5592.app130677;

final class TrackInfoRefreshRunnable implements Runnable {

    final Podcast9893 podcast;
    final AudioItem item;

    TrackInfoRefreshRunnable(final Podcast9893 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the load callback, the pending item is cleared before the fields are set. Only
        // the title and description come from the item.
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoShowing = true;
        podcast.showDialog(2);
    }
}
