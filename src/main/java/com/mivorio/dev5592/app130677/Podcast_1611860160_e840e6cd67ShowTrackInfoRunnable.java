/*
 * Runnable that shows one item on the owner when no fetched details are used. It removes dialog 3,
 * clears trackInfoTask and trackInfoItem, and copies title and description from the item. It then
 * blanks artist, album, year and trackInfoShoutcast, resets the scroll offset to 0 and opens
 * dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1611860160_e840e6cd67ShowTrackInfoRunnable implements Runnable {
    final Podcast_1611860160_e840e6cd67 owner;
    final AudioItem item;

    Podcast_1611860160_e840e6cd67ShowTrackInfoRunnable(Podcast_1611860160_e840e6cd67 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
