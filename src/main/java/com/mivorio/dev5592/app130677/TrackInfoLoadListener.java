package com.mivorio.dev5592.app130677;

/**
 * Fills Radio1043's track info fields for the captured item, then shows dialog 2.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
    final Radio1043 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio1043 activity, AudioItem currentItem) {
        radio = activity;
        item = currentItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Show the track info, or empty fields if there is none.
        radio.removeDialog(3);
        Radio1043.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            // Empty strings, never null, so every field always holds a string.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, whether or not info was found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio1043.applyTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio1043.keepListPosition(radio);
        radio.showDialog(2);
    }
}
