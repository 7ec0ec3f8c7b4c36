package com.mivorio.dev5592.app130677;

/**
 * Fills the track-info fields for item and shows the dialog. A null TrackInfo leaves artist, album
 * and year as empty strings, not null.
 */
final class Podcast30069$16 implements TrackInfoCallback {
    final Podcast30069 podcast;

    final AudioItem item;

    Podcast30069$16(final Podcast30069 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        // Reset first so no field keeps a value from an earlier track.
        Podcast30069.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30069.prepareTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast30069.notifyTrackInfoChanged(podcast);
        podcast.showDialog(2);
    }
}
