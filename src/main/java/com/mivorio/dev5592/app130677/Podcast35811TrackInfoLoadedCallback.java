/*
 * Handles a finished track lookup on a Podcast35811, bound to one AudioItem. It clears pendingTask
 * first, fills title and description from the item and artist, album and year from the arguments,
 * resets the scroll and sets showingTrackInfo. pendingAudioItem is cleared last, right before
 * showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields from the lookup result, then shows dialog 2.
 */
final class Podcast35811TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast35811 podcast;

    final AudioItem item;

    Podcast35811TrackInfoLoadedCallback(Podcast35811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        // Always cleared here, whatever the lookup returned.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo=true;
        // The show-track runnable clears pendingAudioItem before filling the fields; here it is
        // cleared after them, but in both it happens before showDialog(2).
        podcast.pendingAudioItem = null;
        podcast.showDialog(2);
    }
}
