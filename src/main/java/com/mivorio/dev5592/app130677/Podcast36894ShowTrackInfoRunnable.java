/*
 * Closes dialog 3 on a Podcast36894 and shows dialog 2 with only the item's title and description.
 * It clears infoTask and pendingItem before writing fields, blanks trackArtist, trackAlbum,
 * trackYear and trackShoutcast, and resets the scroll.
 */
package com.mivorio.dev5592.app130677;

final class Podcast36894ShowTrackInfoRunnable
    implements Runnable
{

    Podcast36894ShowTrackInfoRunnable(Podcast36894 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast36894 podcast;
    final AudioItem item;
}
