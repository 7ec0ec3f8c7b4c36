package com.mivorio.dev5592.app130677;

/**
 * Fills the track-info fields from trackInfo, or from the item alone when trackInfo is null.
 */
final class Podcast689$16 implements TrackInfoCallback {
    final Podcast689 outer;
    final AudioItem item;
    Podcast689$16(Podcast689 podcast, AudioItem item2) {
        outer = podcast;
        item = item2;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.prepareTrackInfoDisplay();
        // Cache values in variables
        if (trackInfo != null) {
            outer.trackInfoTitle = item.c;
            outer.trackInfoArtist = trackInfo.c;
            outer.trackInfoAlbum = trackInfo.d;
            outer.trackInfoYear = trackInfo.e;
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.d;
        } else {
            outer.trackInfoTitle = item.c;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.d;
        }
        // Refresh UI from variables
        outer.refreshTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        // The dialog is shown only after the fields are set and the views refreshed.
        outer.showDialog(2);
    }
}
