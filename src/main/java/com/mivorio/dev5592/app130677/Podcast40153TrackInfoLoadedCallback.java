/*
 * Listener for a TrackInfoTask on one AudioItem of Podcast40153; on a result it removes dialog 3,
 * clears currentTask and pendingAudioItem, and overwrites all track info fields before opening
 * dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Podcast40153TrackInfoLoadedCallback
implements TrackInfoTask.Listener
{

    final Podcast40153 podcast;
    final AudioItem item;

    Podcast40153TrackInfoLoadedCallback(Podcast40153 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // removeDialog discards the dialog 3 instance instead of only hiding it, so a later
        // showDialog(3) creates it again.
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.trackInfoTitle = item.title;
        // A file without a tag clears artist, album and year, so values left from an earlier track
        // are not shown.
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        // Always cleared, since this path has no such value.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Reset so a scroll offset kept from an earlier item is not reused.
        podcast.trackInfoScrollY = 0;
        // Set before showDialog, so the dialog sees the flag already set.
        podcast.showingTrackInfo = true;
        podcast.pendingAudioItem = null;
        podcast.showDialog(2);
    }
}
