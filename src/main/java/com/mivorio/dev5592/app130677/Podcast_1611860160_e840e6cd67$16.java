package com.mivorio.dev5592.app130677;

final class Podcast_1611860160_e840e6cd67$16 implements TrackInfoCallback {
    final Podcast_1611860160_e840e6cd67 this$0;
    final AudioItem val$item;

    Podcast_1611860160_e840e6cd67$16(Podcast_1611860160_e840e6cd67 podcast, AudioItem item) {
        this.this$0 = podcast;
        this.val$item = item;
    }

    /**
     * A null trackInfo leaves artist, album and year empty. The title and description always come
     * from the item, and the shoutcast field is always cleared. Dialog 3 is removed first, and
     * dialog 2 is shown only after showingTrackInfo is set.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Podcast_1611860160_e840e6cd67.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast_1611860160_e840e6cd67.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast_1611860160_e840e6cd67.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
