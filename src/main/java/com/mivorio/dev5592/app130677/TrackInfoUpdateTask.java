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
        // Unlike TrackInfoCallback, this updates the track info id before setting fields, and only
        // the title and description come from the item.
        podcast.removeDialog(3);
        podcast.cancelLoading();
        podcast.updateCurrentTrackInfoId();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoItem();
        podcast.trackInfoLoaded = true;
        podcast.showDialog(2);
    }
}
