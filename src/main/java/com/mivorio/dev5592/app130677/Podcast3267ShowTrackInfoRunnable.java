/*
 * Ends a Podcast3267 track info request that has no lookup result and shows the info dialog built
 * from the AudioItem alone.
 */
package com.mivorio.dev5592.app130677;

final class Podcast3267ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast3267 podcast;
    final AudioItem item;

    Podcast3267ShowTrackInfoRunnable(Podcast3267 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Fallback with no lookup result: only the item's title and description are shown, and every
     * other field is blanked before dialog 2 opens.
     */
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Both request references are dropped before the fields are written, so the owner holds no
        // task or item for a request that has already finished.
        podcast.trackInfoTask = null;
        podcast.gettingTrackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
