/*
 * Runnable that removes one dialog on Podcast584, clears its pending track-info request, fills the
 * track-info fields from the item's title and description with the rest blank, then shows another
 * dialog.
 */
package com.mivorio.dev5592.app130677;

final class ShowDefaultTrackInfoTask implements Runnable {
    final Podcast584 owner;
    final AudioItem item;
    
    ShowDefaultTrackInfoTask(Podcast584 owner_, AudioItem item_) {
    owner = owner_;
    item = item_;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);

        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
