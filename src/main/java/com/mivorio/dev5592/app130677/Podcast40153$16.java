package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Podcast40153$16
implements TrackInfoCallback
{

    final Podcast40153 podcast;
    final AudioItem item;

    Podcast40153$16(Podcast40153 theParent, AudioItem item)
    {
        super();
        podcast = theParent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        Podcast40153.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year, so values left from an earlier track are
        // not shown.
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared, since this path has no such value.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast40153.access$4500(podcast);
        // Set before showDialog, so the dialog sees the flag already set.
        podcast.showingTrackInfo = true;
        Podcast40153.access$4900(podcast);
        podcast.showDialog(2);
    }
}
