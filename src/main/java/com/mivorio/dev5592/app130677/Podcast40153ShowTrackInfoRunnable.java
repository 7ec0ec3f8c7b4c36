/*
 * For Podcast40153, switches from dialog 3 to dialog 2 for one item without tag data, clearing
 * currentTask and pendingAudioItem first so both are null once the dialog opens.
 */
package com.mivorio.dev5592.app130677;

/**
 * Used when no track info is available: only title and description are taken from the item.
 */
final class Podcast40153ShowTrackInfoRunnable
implements Runnable
{

    final Podcast40153 podcast;
    final AudioItem item;

    Podcast40153ShowTrackInfoRunnable(Podcast40153 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, the same order as in Podcast40153TrackInfoLoadedCallback.
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;
        // Blanked rather than left alone, so artist, album and year from a previously shown item
        // do not appear.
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
