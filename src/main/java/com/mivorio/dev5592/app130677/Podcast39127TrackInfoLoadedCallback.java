/*
 * TrackInfoTask listener for one item. When the lookup answers, it closes dialog 3 and clears
 * trackInfoTask. It stores the reported artist, album and year with the item's own title and
 * description, blanks shoutcast, resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast39127TrackInfoLoadedCallback
    implements TrackInfoTask.Listener
{

    final AudioItem item;
    final Podcast39127 podcast;

    Podcast39127TrackInfoLoadedCallback(Podcast39127 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // The title argument is ignored; the item's title is always used.
        podcast.trackInfoTitle = item.title;
        // Null track info clears artist, album and year, so values from an earlier track are not
        // shown. All fields are set before dialog 2 is prepared and shown.
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
