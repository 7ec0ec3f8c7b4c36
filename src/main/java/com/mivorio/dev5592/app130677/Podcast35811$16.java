package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields from the lookup result, then shows dialog 2.
 */
final class Podcast35811$16 implements TrackInfoCallback {
    final Podcast35811 podcast;

    final AudioItem item;

    Podcast35811$16(Podcast35811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast35811.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if(trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear =trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared here, whatever the lookup returned.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast35811.access$4500(podcast);
        podcast.showingTrackInfo=true;
        Podcast35811.access$4900(podcast);
        podcast.showDialog(2);
    }
}
