package com.mivorio.dev5592.app130677;

// Referenced classes of package com.mivorio.dev5592.app130677:
//            Podcast36894, AudioItem, TrackInfoListener, TrackInfo

final class Podcast36894$16
    implements TrackInfoListener
{

    Podcast36894$16(Podcast36894 podcast36894, AudioItem audioitem)
    {
        super();
        podcast = podcast36894;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast36894.access$4700(podcast);
        podcast.trackTitle = item.title;
        // Without track info, the artist, album and year are cleared so values from an earlier
        // track are not shown.
        if(trackinfo != null)
        {
            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        // All fields are set before showDialog(2) so the dialog is built from current values.
        podcast.trackDescription = item.description;
        Podcast36894.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast36894.access$4900(podcast);
        podcast.showDialog(2);
    }

    final Podcast36894 podcast;
    final AudioItem item;
}
