/*
 * Completes a lookup for one item on Radio1042. Dialog 3 is removed and pendingTask nulled first,
 * then the track fields are written. Finally pendingAudioItem is nulled and showDialog(2) is the
 * last call.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the activity's track info fields for one item and shows the info dialog.
 */
final class Radio1042TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
    final Radio1042 activity;
    final AudioItem item;

    Radio1042TrackInfoLoadedCallback(Radio1042 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // Artist, album and year come from the tag, empty strings when it has none.
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        // Shoutcast text has no source here and is emptied on every call.
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever was loaded.
        activity.trackInfoDescription = item.description;
        // Scroll offset restarts at 0 for the new item.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.pendingAudioItem = null;
        activity.showDialog(2);
    }
}
