/*
 * Drops the owner's pending track-info task and item, then shows dialog 2 for one item from its
 * title and description only.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34443ShowTrackInfoRunnable
    implements Runnable {

    final Podcast34443 owner;
    final AudioItem     item;

    Podcast34443ShowTrackInfoRunnable(Podcast34443 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 using only the item's title and description, with every other field
        // blank.
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position returns to 0 and showingTrackInfo is set before showDialog(2), so
        // the dialog opens with fresh state.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
