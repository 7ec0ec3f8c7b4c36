package com.mivorio.dev5592.app130677;

/**
 * Fallback that shows only the item's own title and description, with all other fields emptied.
 */
final class Podcast35811$17 implements Runnable {
    final Podcast35811 podcast;

    final AudioItem item;

    Podcast35811$17(Podcast35811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast35811.access$4700(podcast);
        Podcast35811.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast35811.access$4500(podcast);
        podcast.showingTrackInfo=true;
        podcast.showDialog(2);
    }
}
