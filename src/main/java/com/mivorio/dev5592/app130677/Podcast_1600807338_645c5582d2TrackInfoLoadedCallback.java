/*
 * Listener that receives fetched details for one item and writes them to the owner: artist, album
 * and year come from the arguments, and title and description come from the item. It clears
 * pendingTask at the start and pendingItem just before showDialog(2), so pendingItem stays set
 * while the fields are written.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1600807338_645c5582d2TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast_1600807338_645c5582d2 owner;
    final AudioItem item;

    Podcast_1600807338_645c5582d2TrackInfoLoadedCallback(final Podcast_1600807338_645c5582d2 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, so no values carry over from an earlier item.
        this.owner.removeDialog(3);
        owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = artist;
        this.owner.trackInfoAlbum = album;
        this.owner.trackInfoYear = year;
        // The Shoutcast field is always cleared here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
