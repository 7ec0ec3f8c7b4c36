/*
 * TrackInfoTask listener for Podcast30069. The fetched artist, album and year fill the track info
 * fields next to the item's own title and description, and dialog 2 is then shown. The title
 * argument is not used.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track-info fields for item and shows the dialog. A file without a tag leaves artist,
 * album and year as empty strings, not null.
 */
final class Podcast30069TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast30069 podcast;

    final AudioItem item;

    Podcast30069TrackInfoLoadedCallback(final Podcast30069 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
        // Dialog 3 is removed before any field changes.
        podcast.removeDialog(3);
        // Reset first so no field keeps a value from an earlier track.
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll resets to the top, and trackInfoItem is cleared just before the dialog opens,
        // after showingTrackInfo is set.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
