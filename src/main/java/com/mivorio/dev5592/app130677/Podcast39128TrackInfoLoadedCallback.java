/*
 * TrackInfoTask listener for one item. On the lookup result it removes dialog 3 and clears
 * loadingTask. It copies album, artist and year from the callback arguments and the title and
 * description from the item, then blanks shoutcast, resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2.
 */
final class Podcast39128TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
    final Podcast39128 podcast;
    final AudioItem item;
    
    Podcast39128TrackInfoLoadedCallback(Podcast39128 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        this.podcast.removeDialog(3);
        this.podcast.loadingTask = null;
        // The title argument goes unused; the shown title always comes from the item.
        this.podcast.trackInfoTitle = this.item.title;
        // A file without a tag leaves artist, album and year as empty strings rather than null.
        this.podcast.trackInfoArtist = artist;
        this.podcast.trackInfoAlbum = album;
        this.podcast.trackInfoYear = year;
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the flag.
        this.podcast.trackInfoShowing = true;
        // trackInfoItem is cleared after the fields are set, just before the dialog opens.
        this.podcast.trackInfoItem = null;
        this.podcast.showDialog(2);
    }
}
