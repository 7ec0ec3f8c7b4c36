/*
 * Runnable used when no looked-up tags are available: it closes dialog 3, drops the podcast's
 * trackInfoTask and trackInfoItem, and shows dialog 2 for the item.
 */
package com.mivorio.dev5592.app130677;

final class Podcast39127ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Podcast39127 podcast;

    Podcast39127ShowTrackInfoRunnable(Podcast39127 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only title and description. Artist, album, year and shoutcast are
        // cleared so earlier values don't remain.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The stored scroll offset restarts at 0 for each item shown.
        podcast.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
        // shown.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
