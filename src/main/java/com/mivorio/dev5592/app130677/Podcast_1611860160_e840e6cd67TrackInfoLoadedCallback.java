/*
 * Listener that turns fetched details for one item into the owner's track info state and swaps
 * dialog 3 for dialog 2. trackInfoTask is cleared at the start, and trackInfoItem only after every
 * field and flag is written.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1611860160_e840e6cd67TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast_1611860160_e840e6cd67 owner;
    final AudioItem item;

    Podcast_1611860160_e840e6cd67TrackInfoLoadedCallback(Podcast_1611860160_e840e6cd67 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A tag without them leaves artist, album and year empty. The title and description always come
     * from the item, and the shoutcast field is always cleared. Dialog 3 is removed first, and
     * dialog 2 is shown only after showingTrackInfo is set.
     */
    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = artist;
        this.owner.trackInfoAlbum = album;
        this.owner.trackInfoYear = year;
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Each item starts at scroll offset 0 rather than keeping the previous item's value.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
