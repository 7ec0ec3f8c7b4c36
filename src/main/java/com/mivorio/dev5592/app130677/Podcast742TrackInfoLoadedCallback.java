/*
 * Success branch of a lookup for Podcast742. It copies the item's title and description and the
 * given artist, album and year into owner's track fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Runs when track info arrives for an item: closes dialog 3, fills the owner's track fields and
 * shows dialog 2.
 */
final class Podcast742TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast742 owner;
    final AudioItem item;

    Podcast742TrackInfoLoadedCallback(Podcast742 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        owner.removeDialog(3);
        // Clearing pendingTask here and pendingItem further down marks the lookup finished.
        owner.pendingTask = null;
        // The heading comes from the item; the title argument is never read.
        owner.trackTitle = item.title;
        // A file without a tag gives empty strings, not nulls, for artist, album and year.
        owner.trackArtist = artist;
        owner.trackAlbum = album;
        owner.trackYear = year;
        // The shoutcast field is always cleared for an item, whatever the info holds.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The scroll offset restarts at 0 for the new item.
        owner.infoScrollY = 0;
        // The flag is set before showDialog(2) so the dialog sees it.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
