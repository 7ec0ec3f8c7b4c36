package com.mivorio.dev5592.app130677;

/**
 * Removes dialog 3, fills the track info fields for this item, then shows dialog 2.
 */
final class Podcast34452$16 implements TrackInfoCallback {
    final Podcast34452 outer;
    final AudioItem item;

    Podcast34452$16(Podcast34452 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Podcast34452.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Podcast34452.access$4500(this.outer);
        this.outer.showingTrackInfo = true;
        Podcast34452.access$4900(this.outer);
        this.outer.showDialog(2);
    }
}
