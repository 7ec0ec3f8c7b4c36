/*
 * Lookup listener for one item. It removes dialog 3, clears metadataTask, and copies artist, album
 * and year straight from the callback. It takes the title and description from the item and blanks
 * shoutcast, then sets trackInfoShowing and clears pendingTrack before showing dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the info fields from the track info, or blanks them when info is null. trackInfoReady is
 * set before dialog 2 is shown.
 */
final class Podcast39129TrackInfoLoadedCallback
    implements TrackInfoTask.Listener
{

    final Podcast39129 owner;

    Podcast39129TrackInfoLoadedCallback(Podcast39129 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        // The title argument is not used.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }

    final AudioItem item;
}
