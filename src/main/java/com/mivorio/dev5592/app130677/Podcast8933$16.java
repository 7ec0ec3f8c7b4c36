package com.mivorio.dev5592.app130677;

final class Podcast8933$16
        implements TrackInfoCallback
{
    final Podcast8933 this$0;
    final AudioItem val$audioItem;

    /**
     * Title and description always come from the audio item. A null trackinfo blanks artist, album
     * and year instead.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Podcast8933.access$4700(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Podcast8933.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast8933.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast8933$16(Podcast8933 podcast8933, AudioItem audioitem)
    {
        this$0 = podcast8933;
        val$audioItem = audioitem;
    }
}
