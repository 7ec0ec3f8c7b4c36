/*
 * Runnable that ends a pending track-info lookup without results: it removes dialog 3, nulls the
 * podcast's loadingTask and trackInfoItem, then fills the display fields and shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Same display as the track info callback, but with no lookup result: only title and description
 * come from the item.
 */
final class Podcast39128ShowTrackInfoRunnable implements Runnable
{
    final Podcast39128 podcast;
    final AudioItem item;
    
    Podcast39128ShowTrackInfoRunnable(Podcast39128 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        // Clearing loadingTask and trackInfoItem here matches the loaded callback, so both paths
        // leave the same lookup state behind.
        this.podcast.loadingTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // Cleared so values from an earlier item do not show.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Scroll offset restarts at 0 for each item shown.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoShowing = true;
        this.podcast.showDialog(2);
    }
}
