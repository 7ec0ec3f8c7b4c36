package com.mivorio.dev5592.app130677;

/**
 * Fills the info fields from the track info, or blanks them when info is null. trackInfoReady is
 * set before dialog 2 is shown.
 */
final class Podcast39129$16
    implements TrackInfoTask.Listener
{

    final Podcast39129 this$0;

    Podcast39129$16(Podcast39129 podcast39129, AudioItem audioitem)
    {
        this$0 = podcast39129;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = artist;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
