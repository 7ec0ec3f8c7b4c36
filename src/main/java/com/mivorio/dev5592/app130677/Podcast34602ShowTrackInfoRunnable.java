/*
 * Runnable for Podcast34602 that opens the track-info dialog from an AudioItem without tag data.
 * It closes dialog 3, clears trackInfoTask and pendingTrack, and sets title and description from
 * the item before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast34602ShowTrackInfoRunnable implements Runnable
{
    /**
     * The owner screen and the track whose title and description are shown are both fixed at
     * construction.
     */
    final Podcast34602 owner;
    final AudioItem item;

    Podcast34602ShowTrackInfoRunnable(Podcast34602 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.item = audioItem;
    }

    /**
     * Shows only the item's title and description. Every other field is set blank, so values from
     * an earlier track are not shown.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        // The track info opens scrolled to the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
