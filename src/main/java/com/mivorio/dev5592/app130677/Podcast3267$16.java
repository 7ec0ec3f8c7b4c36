package com.mivorio.dev5592.app130677;

final class Podcast3267$16
    implements TrackInfoCallback
{

    final Podcast3267 podcast;
    final AudioItem item;

    Podcast3267$16(Podcast3267 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    /**
     * The artist, album and year fields are blanked when no info arrives, so values from an
     * earlier track never remain. Shoutcast is always blanked, and every field is set before
     * dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast3267.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast3267.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast3267.access$4900(podcast);
        podcast.showDialog(2);
    }

}
