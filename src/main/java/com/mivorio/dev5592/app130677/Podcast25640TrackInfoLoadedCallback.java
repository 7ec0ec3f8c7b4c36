/*
 * TrackInfoTask listener for Podcast25640 that fills the track info fields for one AudioItem from
 * fetched tag values and then shows dialog 2. The title argument is not used; the item's title and
 * description are shown with the fetched artist, album and year.
 */
package com.mivorio.dev5592.app130677;

final class Podcast25640TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final AudioItem audioItem;
    final Podcast25640 podcast;


    Podcast25640TrackInfoLoadedCallback(Podcast25640 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dismisses dialog 3 before dialog 2 is shown with the fields set below.
        this.podcast.removeDialog(3);
        // Clearing trackInfoTask ends the lookup before any field changes.
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = artist;
        this.podcast.trackInfoAlbum = album;
        this.podcast.trackInfoYear = year;

        // The Shoutcast field is always cleared for an AudioItem.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.trackInfoScrollY = 0;

        this.podcast.trackInfoShowing = true;
        // pendingItem is cleared only after trackInfoShowing is set, just before the dialog opens.
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }
}
