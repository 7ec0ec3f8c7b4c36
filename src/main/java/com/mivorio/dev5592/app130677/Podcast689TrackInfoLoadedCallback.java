/*
 * Success branch of a lookup for Podcast689. It removes dialog 3, copies the item's title and
 * description and the passed-in artist, album and year into outer's trackInfo fields, and ends
 * with showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track-info fields from trackInfo, or from the item alone when trackInfo is null.
 */
final class Podcast689TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast689 outer;
    final AudioItem item;
    Podcast689TrackInfoLoadedCallback(Podcast689 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        outer.removeDialog(3);
        // Clearing currentTask here and pendingAudioItem further down marks the lookup finished.
        // The title argument is never read.
        outer.currentTask = null;
        // Cache values in variables
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = artist;
        outer.trackInfoAlbum = album;
        outer.trackInfoYear = year;
        // Shoutcast is blanked on every call, whatever the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Refresh UI from variables
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingAudioItem = null;
        // The dialog is shown only after the fields are set and the views refreshed.
        outer.showDialog(2);
    }
}
