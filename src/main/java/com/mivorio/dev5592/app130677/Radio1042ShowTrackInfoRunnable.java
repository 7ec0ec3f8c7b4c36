/*
 * Fills Radio1042's track-info fields for one item without looked-up data and opens dialog 2.
 * Before that it removes dialog 3 and nulls pendingTask and pendingAudioItem, so no request
 * reference stays on the activity.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows track info built from the item alone.
 */
final class Radio1042ShowTrackInfoRunnable implements Runnable
{
    final Radio1042 activity;
    final AudioItem item;

    Radio1042ShowTrackInfoRunnable(Radio1042 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingAudioItem = null;
        activity.trackInfoTitle = item.title;
        // Only title and description are known here, so every other field is cleared.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll restarts at 0, and showingTrackInfo is set before showDialog(2), the last call.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
