package com.mivorio.dev5592.app130677;

/**
 * Shows only the item's own title and description, blanking artist, album, year and shoutcast
 * fields.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1628612073_7056e4cf58 outer;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Podcast_1628612073_7056e4cf58 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast_1628612073_7056e4cf58.clearTrackInfoViews(outer);
        Podcast_1628612073_7056e4cf58.showTrackInfoDialogs(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description; 
        Podcast_1628612073_7056e4cf58.refreshTrackViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
