/*
 * Opens Radio203212's track-info dialog from the item alone: closes dialog 3, clears trackInfoTask
 * and trackInfoItem, blanks artist, album, year and shoutcast, and zeroes the scroll offset.
 */
package com.mivorio.dev5592.app130677;

final class Radio203212ShowTrackInfoRunnable implements Runnable {
    Radio203212ShowTrackInfoRunnable(Radio203212 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public void run() {
    	radio.removeDialog(3);
    	radio.trackInfoTask = null;
    	radio.trackInfoItem = null;
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Last, so the dialog reads the fields just set.
        radio.showDialog(2);
    }


    final Radio203212 radio;
    final AudioItem item;
}
