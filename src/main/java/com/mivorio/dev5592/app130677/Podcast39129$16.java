package com.mivorio.dev5592.app130677;

/**
 * Fills the info fields from the track info, or blanks them when info is null. trackInfoReady is
 * set before dialog 2 is shown.
 */
final class Podcast39129$16
    implements TrackInfoCallback
{

    final Podcast39129 this$0;

    Podcast39129$16(Podcast39129 podcast39129, AudioItem audioitem)
    {
        this$0 = podcast39129;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Podcast39129.access$4700(this$0);
        this$0.infoTitle = item.title;
        if(info != null)
        {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Podcast39129.access$4500(this$0);
        this$0.trackInfoReady = true;
        Podcast39129.access$4900(this$0);
        this$0.showDialog(2);
    }

    final AudioItem item;
}
