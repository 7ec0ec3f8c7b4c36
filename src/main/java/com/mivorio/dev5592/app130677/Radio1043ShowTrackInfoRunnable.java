/*
 * Closes dialog 3, drops Radio1043's pending lookup task and track, fills the track-info fields
 * from the item alone and opens dialog 2; the fields a lookup would fill stay blank because no
 * result is involved.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows track info without fetching it. Every field except title and description is set to an
 * empty string.
 */
final class Radio1043ShowTrackInfoRunnable implements Runnable {
    final Radio1043 radio;
    final AudioItem item;

    Radio1043ShowTrackInfoRunnable(Radio1043 activity, AudioItem currentItem) {
        this.radio = activity;
        this.item = currentItem;
    }

    @Override
    public final void run() {
        // Show only the item's title and description.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Opened last, after every field holds this item's values.
        radio.showDialog(2);
    }
}
