/*
 * Listener that receives fetched tag values for one item and shows them on the outer podcast.
 * Title and description come from the item itself, artist, album and year from the task, and the
 * Shoutcast field is always blanked.
 */
package com.mivorio.dev5592.app130677;

/**
 * Removes dialog 3, fills the track info fields for this item, then shows dialog 2.
 */
final class Podcast34452TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast34452 outer;
    final AudioItem item;

    Podcast34452TrackInfoLoadedCallback(Podcast34452 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = artist;
        this.outer.infoAlbum = album;
        this.outer.infoYear = year;

        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Clearing the pending item and the task marks the fetch as finished before dialog 2
        // opens.
        this.outer.pendingInfoItem = null;
        this.outer.showDialog(2);
    }
}
