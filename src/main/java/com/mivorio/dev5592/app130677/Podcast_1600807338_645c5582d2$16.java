package com.mivorio.dev5592.app130677;

final class Podcast_1600807338_645c5582d2$16 implements TrackInfoTask.Listener {
    final Podcast_1600807338_645c5582d2 this$0;
    final AudioItem val$item;

    Podcast_1600807338_645c5582d2$16(final Podcast_1600807338_645c5582d2 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, so no values carry over from an earlier item.
        this.this$0.removeDialog(3);
        this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        // The Shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
