package com.mivorio.dev5592.app130677;

/**
 * Fills Radio1043's track info fields for the captured item, then shows dialog 2.
 */
final class TrackInfoLoadListener implements TrackInfoTask.Listener {
    final Radio1043 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio1043 activity, AudioItem currentItem) {
        radio = activity;
        item = currentItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Show the track info, or empty fields if there is none.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // The tag's fields, empty strings when it has none, so every field always holds a string.
        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum = album;
        radio.trackInfoYear = year;
        // Always cleared, whether or not info was found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
