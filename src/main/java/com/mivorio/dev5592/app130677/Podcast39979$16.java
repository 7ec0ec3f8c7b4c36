package com.mivorio.dev5592.app130677;

final class Podcast39979$16
implements TrackInfoTask.Listener {
    final Podcast39979 this$0;
    final AudioItem val$item;

    Podcast39979$16(Podcast39979 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    /**
     * Artist, album and year come from the tag, blank where it has none. Title and
     * description always come from the item. The Shoutcast field is always cleared before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
