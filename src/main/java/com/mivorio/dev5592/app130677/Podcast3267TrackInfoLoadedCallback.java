/*
 * Takes the tag fields read for one AudioItem and shows them in a Podcast3267's track info dialog,
 * with item data for title and description.
 */
package com.mivorio.dev5592.app130677;

final class Podcast3267TrackInfoLoadedCallback
    implements TrackInfoTask.Listener
{

    final Podcast3267 podcast;
    final AudioItem item;

    Podcast3267TrackInfoLoadedCallback(Podcast3267 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * The artist, album and year fields come from the file's tag, blank where it has none, so
     * values from an earlier track never remain. Shoutcast is always blanked, and every field is set before
     * dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // The title argument is ignored; the item's own title is what the dialog shows.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // trackInfoTask is cleared at the start and gettingTrackInfoItem only here, after every
        // field is set; both are null once dialog 2 opens.
        podcast.gettingTrackInfoItem = null;
        podcast.showDialog(2);
    }

}
