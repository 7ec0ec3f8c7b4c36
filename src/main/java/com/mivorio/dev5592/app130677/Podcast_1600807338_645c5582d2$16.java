package com.mivorio.dev5592.app130677;

final class Podcast_1600807338_645c5582d2$16 implements TrackInfoCallback {
    final Podcast_1600807338_645c5582d2 this$0;
    final AudioItem val$item;

    Podcast_1600807338_645c5582d2$16(final Podcast_1600807338_645c5582d2 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, so no values carry over from an earlier item.
        this.this$0.removeDialog(3);
        Podcast_1600807338_645c5582d2.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast_1600807338_645c5582d2.access$4500(this.this$0);
        // The flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        Podcast_1600807338_645c5582d2.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
