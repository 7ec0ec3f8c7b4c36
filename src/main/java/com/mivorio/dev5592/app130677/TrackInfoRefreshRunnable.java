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
        // Unlike the load callback, prepareTrackInfoDialog runs before the fields are set. Only
        // the title and description come from the item.
        podcast.removeDialog(3);
        Podcast9893.resetTrackInfoState(podcast);
        Podcast9893.prepareTrackInfoDialog(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast9893.updateTrackInfoFields(podcast);
        podcast.trackInfoShowing = true;
        podcast.showDialog(2);
    }
}
