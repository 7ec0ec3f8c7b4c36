package com.mivorio.dev5592.app130677;

final class Podcast39127$16
    implements TrackInfoCallback
{

    final AudioItem item;
    final Podcast39127 podcast;

    Podcast39127$16(Podcast39127 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoProgress();
        podcast.trackInfoTitle = item.title;
        // Null track info clears artist, album and year, so values from an earlier track are not
        // shown. All fields are set before dialog 2 is prepared and shown.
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
        podcast.prepareTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoDialog();
        podcast.showDialog(2);
    }
}
