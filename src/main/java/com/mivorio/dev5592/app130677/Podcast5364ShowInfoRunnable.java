package com.mivorio.dev5592.app130677;

/**
 * Opens the track info dialog with only the item's title and description. The other fields are
 * blanked so values from an earlier track do not remain.
 */
final class Podcast5364ShowInfoRunnable implements Runnable {

    final AudioItem item;

    final Podcast5364 podcast;

    Podcast5364ShowInfoRunnable(Podcast5364 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.backgroundTask = null;
        this.podcast.infoItem = null;
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;
        this.podcast.infoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
