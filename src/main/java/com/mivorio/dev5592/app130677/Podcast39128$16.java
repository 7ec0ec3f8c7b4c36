package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2.
 */
final class Podcast39128$16 implements TrackInfoCallback
{
    final Podcast39128 podcast;
    final AudioItem item;
    
    Podcast39128$16(Podcast39128 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.podcast.removeDialog(3);
        Podcast39128.access$4700(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null)
        {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast39128.access$4500(this.podcast);
        // Set before showDialog so the dialog sees the flag.
        this.podcast.trackInfoShowing = true;
        Podcast39128.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
