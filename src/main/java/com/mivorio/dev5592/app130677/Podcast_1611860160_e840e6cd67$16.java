package com.mivorio.dev5592.app130677;

final class Podcast_1611860160_e840e6cd67$16 implements TrackInfoTask.Listener {
    final Podcast_1611860160_e840e6cd67 this$0;
    final AudioItem val$item;

    Podcast_1611860160_e840e6cd67$16(Podcast_1611860160_e840e6cd67 podcast, AudioItem item) {
        this.this$0 = podcast;
        this.val$item = item;
    }

    /**
     * A tag without them leaves artist, album and year empty. The title and description always come
     * from the item, and the shoutcast field is always cleared. Dialog 3 is removed first, and
     * dialog 2 is shown only after showingTrackInfo is set.
     */
    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
