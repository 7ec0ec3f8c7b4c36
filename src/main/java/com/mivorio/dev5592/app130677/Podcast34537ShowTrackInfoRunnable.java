/*
 * Runnable that closes dialog 3 on Podcast34537, clears trackInfoTask and trackInfoItem, fills the
 * track-info fields from the item, and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows the track info dialog using only the audio item's own title and description.
 */
final class Podcast34537ShowTrackInfoRunnable implements Runnable {
final Podcast34537 owner;
final AudioItem item;

Podcast34537ShowTrackInfoRunnable(Podcast34537 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void run() {
    owner.removeDialog(3);
    // Once the dialog opens, no task or pending item is still referenced from the owner.
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    // Artist, album, year and Shoutcast are blanked so nothing from an earlier item remains. Only
    // the title and description come from the item.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Scroll goes back to 0 so the new text starts at the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}
}
