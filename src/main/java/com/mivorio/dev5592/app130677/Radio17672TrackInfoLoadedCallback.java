/*
 * TrackInfoTask.Listener that turns a finished lookup into Radio17672's track-info dialog:
 * loadTask and pendingItem are cleared, the returned artist, album and year fill the fields, and
 * the item supplies title and description.
 */
package com.mivorio.dev5592.app130677;

final class Radio17672TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
    final Radio17672 owner;
    final AudioItem item;

    Radio17672TrackInfoLoadedCallback(Radio17672 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(String title, String album, String artist, String year)
    {
        // Closes dialog 3, fills the track fields, then opens dialog 2.
        owner.removeDialog(3);
        owner.loadTask = null;
        // The title argument is never read; the item's title is shown instead.
        owner.trackTitle = item.title;
        // A file without a tag gives empty strings, so nothing carries over from the previous
        // track.
        owner.trackArtist = artist;
        owner.trackAlbum = album;
        owner.trackYear = year;
        // No lookup supplies a shoutcast value, so it is always blanked.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Runs only after every track field is set, and before the dialog is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
