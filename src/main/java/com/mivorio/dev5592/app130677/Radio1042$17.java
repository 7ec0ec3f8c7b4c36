package com.mivorio.dev5592.app130677;

/**
 * Shows track info built from the item alone.
 */
final class Radio1042$17 implements Runnable
{
    final Radio1042 activity;
    final AudioItem var$item;

    Radio1042$17(Radio1042 activity, AudioItem item)
    {
        this.activity = activity;
        var$item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingAudioItem = null;
        activity.trackInfoTitle = var$item.title;
        // Only title and description are known here, so every other field is cleared.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = var$item.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
