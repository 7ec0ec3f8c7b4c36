package com.mivorio.dev5592.app130677;

final class Podcast39979$16
implements TrackInfoCallback {
    final Podcast39979 this$0;
    final AudioItem val$item;

    Podcast39979$16(Podcast39979 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    /**
     * Artist, album and year come from trackInfo1, or are blanked when it is null. Title and
     * description always come from the item. The Shoutcast field is always cleared before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo1) {
        String album;
        String artist;
        this.this$0.removeDialog(3);
        this.this$0.dismissDownloadDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo1 != null) {
            artist = trackInfo1.artist;
            album = trackInfo1.album;
            String year = trackInfo1.year;
            this.this$0.trackInfoArtist = artist;
            this.this$0.trackInfoAlbum = album;
            this.this$0.trackInfoYear = year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshMetadata();
        this.this$0.showDialog(2);
    }
}
