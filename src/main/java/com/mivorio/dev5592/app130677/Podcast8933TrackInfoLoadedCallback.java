/*
 * Success branch of a lookup for Podcast8933. It fills owner's trackInfo fields for the captured
 * item and replaces dialog 3 with dialog 2 once every field is written.
 */
package com.mivorio.dev5592.app130677;

final class Podcast8933TrackInfoLoadedCallback
        implements TrackInfoTask.Listener
{
    final Podcast8933 owner;
    final AudioItem item;

    /**
     * Title and description always come from the audio item. A file without a tag leaves artist,
     * album and year blank.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Clearing pendingTask here and pendingTrackItem further down marks the lookup finished.
        // The title argument is never read.
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        // Shoutcast is blanked on every call, and the scroll offset restarts at 0.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    /**
     * The constructor only captures owner and item; the lookup reaches onTrackInfo later.
     */
    Podcast8933TrackInfoLoadedCallback(Podcast8933 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
