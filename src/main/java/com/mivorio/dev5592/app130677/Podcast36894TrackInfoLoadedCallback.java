/*
 * Callback for a finished TrackInfoTask on a Podcast36894, holding the AudioItem that was
 * requested. infoTask is cleared first. trackTitle and trackDescription always come from the item,
 * trackArtist, trackAlbum and trackYear from the arguments, and trackShoutcast is emptied.
 * pendingItem is cleared last, after showingTrackInfo is set and just before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast36894TrackInfoLoadedCallback
    implements TrackInfoTask.Listener
{

    Podcast36894TrackInfoLoadedCallback(Podcast36894 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.trackTitle = item.title;
        // Without a tag, the artist, album and year arrive blank so values from an earlier
        // track are not shown.
        podcast.trackArtist = artist;
        podcast.trackAlbum = album;
        podcast.trackYear = year;
        podcast.trackShoutcast = "";
        // All fields are set before showDialog(2) so the dialog is built from current values.
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

    final Podcast36894 podcast;
    final AudioItem item;
}
