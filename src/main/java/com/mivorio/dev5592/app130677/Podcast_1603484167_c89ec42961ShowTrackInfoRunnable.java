/*
 * Runnable that ends a track info request on the host without fetched details. Both metadataTask
 * and pendingItem are cleared before any field is written. The scroll offset returns to 0, and
 * showingTrackInfo is set before dialog 2 opens.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1603484167_c89ec42961ShowTrackInfoRunnable implements
        Runnable {
    final Podcast_1603484167_c89ec42961 host;
    final AudioItem item;

    Podcast_1603484167_c89ec42961ShowTrackInfoRunnable(Podcast_1603484167_c89ec42961 host, AudioItem item) {

        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        {
            // Shows only the item's title and description, with every other field empty.
            // resetTrackInfoDialog runs here before the fields are set, not after.
            host.removeDialog(3);
            host.metadataTask = null;
            host.pendingItem = null;
            host.trackInfoTitle = item.title;
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
            host.trackInfoShoutcast = "";
            host.trackInfoDescription = item.description;
            host.trackInfoScrollY = 0;
            host.showingTrackInfo = true;
            // Called last, once every field holds this item's values.
            host.showDialog(2);
        }
    }
}
