package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields and swaps dialog 3 for dialog 2. A null trackInfo leaves artist,
 * album and year blank, and shoutcast is always cleared.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {

    ShowTrackInfoCallback(Podcast_1582147004_98960d5b9b podcast_1582147004_98960d5b9b,
                          AudioItem item) {
        this.outer = podcast_1582147004_98960d5b9b;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.configTrackInfo();
        // Set before updateControls so the controls reflect the info being shown.
        outer.showingTrackInfo = true;
        outer.updateControls();
        outer.showDialog(2);
    }

    private final AudioItem item;

    private final Podcast_1582147004_98960d5b9b outer;
}
