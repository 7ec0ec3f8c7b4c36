/*
 * TrackInfoTask listener for one AudioItem of Podcast584: on a result it clears currentTask and
 * pendingItem and overwrites all track info fields, taking title and description from the item and
 * the rest from the tag.
 */
package com.mivorio.dev5592.app130677;

final class Podcast584TrackInfoLoadCallback implements TrackInfoTask.Listener {
	final Podcast584 owner;
	final AudioItem item;
	
    Podcast584TrackInfoLoadCallback(Podcast584 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown last so it
        // displays the new values.
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist  = artist;
        owner.trackInfoAlbum   = album;
        owner.trackInfoYear    = year;
        // Always blank on this path, so Shoutcast text from an earlier display is dropped.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
