package com.mivorio.dev5592.app130677;

/**
 * Shows track info without fetching it. Every field except title and description is set to an
 * empty string.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio1043 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio1043 activity, AudioItem currentItem) {
        this.radio = activity;
        this.item = currentItem;
    }

    @Override
    public final void run() {
        // Show only the item's title and description.
        radio.removeDialog(3);
        Radio1043.prepareTrackInfo(radio);
        Radio1043.keepListPosition(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio1043.applyTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
