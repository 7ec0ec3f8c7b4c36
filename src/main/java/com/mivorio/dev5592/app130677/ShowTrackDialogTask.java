package com.mivorio.dev5592.app130677;

final class ShowTrackDialogTask implements Runnable {
    final AudioItem item;
    final Podcast_1625866274_06fb857991 outer;


    ShowTrackDialogTask(Podcast_1625866274_06fb857991 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same dialog as Podcast_1625866274_06fb857991TrackInfoResultCallback but with only the item's title and description;
        // every other field is blanked so earlier values do not show.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
