/*
 * Runs for one item without looked-up data. After removing dialog 3 it nulls trackInfoTask and
 * trackInfoItem and fills the track fields from the item. It then resets trackInfoScrollY and
 * marks track info as showing before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows only the item's own title and description, blanking artist, album, year and shoutcast
 * fields.
 */
final class Podcast_1628612073_7056e4cf58TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1628612073_7056e4cf58 outer;
    final AudioItem item;
    
    Podcast_1628612073_7056e4cf58TrackInfoFallbackRunnable(Podcast_1628612073_7056e4cf58 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description; 
        // Scroll restarts at 0 for each item shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
