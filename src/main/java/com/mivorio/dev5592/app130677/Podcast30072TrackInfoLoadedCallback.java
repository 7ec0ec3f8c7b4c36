/*
 * TrackInfoTask listener for Podcast30072 that copies the fetched artist, album and year plus the
 * item's title and description into the track info fields. The title argument is ignored and the
 * Shoutcast field is emptied.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the podcast's track info fields, then writes, refreshes the views and shows dialog 2 after
 * removing dialog 3.
 */
final class Podcast30072TrackInfoLoadedCallback implements TrackInfoTask.Listener {

    final Podcast30072 podcast;
    final AudioItem item;

    Podcast30072TrackInfoLoadedCallback(Podcast30072 podcast, AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {

        podcast.removeDialog(3);
        // Clearing trackInfoTask ends the lookup before the fields change.
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;

        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum =  album;
        podcast.trackInfoYear = year;

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // gettingTrackInfoItem is cleared last, after showingTrackInfo is set, right before dialog
        // 2 opens.
        podcast.gettingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
