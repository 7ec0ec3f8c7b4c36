/*
 * Success branch of a lookup for Podcast9893. It clears the pending references and copies the
 * item's title and description with the given artist, album and year into the track fields, then
 * shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast9893TrackInfoLoadCallback implements TrackInfoTask.Listener {

    final Podcast9893 podcast;
    final AudioItem item;

    Podcast9893TrackInfoLoadCallback(final Podcast9893 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are all assigned before
        // dialog 2 is shown, so it gets this item's values.
        podcast.removeDialog(3);
        // Clearing pendingTask here and pendingItem further down marks the lookup as done.
        podcast.pendingTask = null;
        // The title argument is never read; the heading comes from the item.
        podcast.trackTitle = item.title;
        // A file without a tag gives blank artist, album and year, so values from an earlier
        // track are not shown.
        podcast.trackArtist = artist;
        podcast.trackAlbum = album;
        podcast.trackYear = year;
        // Shoutcast is blanked on every call, and the scroll offset restarts at 0 below.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoShowing = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }
}
