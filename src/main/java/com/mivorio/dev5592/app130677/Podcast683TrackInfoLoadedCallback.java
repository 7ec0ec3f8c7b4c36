/*
 * Success step of a track-info lookup. It removes dialog 3, fills the screen's trackInfo fields
 * for the item and only then calls showDialog(2), so the dialog reads finished values.
 */
package com.mivorio.dev5592.app130677;

final class Podcast683TrackInfoLoadedCallback implements TrackInfoTask.Listener {

    final Podcast683 podcast;
    
    final AudioItem item;

    Podcast683TrackInfoLoadedCallback(Podcast683 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        podcast.removeDialog(3);
        // Clearing currentTask here and pendingTrackInfoItem further down marks the lookup as
        // done.
        podcast.currentTask = null;
        podcast.trackInfoTitle = item.title;
        // Parameters arrive as title, album, artist, year; album is second and artist third, and
        // each is stored under its matching name. The title argument itself is never used.
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        // Title and description always come from the item, not from the tag; the shoutcast field
        // is always cleared.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for the new item.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
