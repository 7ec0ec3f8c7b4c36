package com.mivorio.dev5592.app130677;

/**
 * Fills the podcast's track info fields, then writes, refreshes the views and shows dialog 2 after
 * removing dialog 3.
 */
final class Podcast30072TrackInfoLoadedCallback implements TrackInfoCallback {

    final Podcast30072 podcast;
    final AudioItem item;

    Podcast30072TrackInfoLoadedCallback(Podcast30072 podcast, AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        podcast.removeDialog(3);
        podcast.resetTrackInfoText();
        podcast.trackInfoTitle = item.title;

        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings so no earlier track's values remain.
        if (trackInfo != null) {

            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum =  trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;

        } else {

            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.writeTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoViews();
        podcast.showDialog(2);
    }
}
