package com.mivorio.dev5592.app130677;

final class TrackInfoUpdateTask implements Runnable {
    final Podcast8072 podcast;
    final AudioItem item;

    TrackInfoUpdateTask(Podcast8072 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the track-info callback, this clears the pending item before setting fields, and
        // only the title and description come from the item.
        podcast.removeDialog(3);
        podcast.backgroundTask = null;
        podcast.pendingItem = null;
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        podcast.infoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
