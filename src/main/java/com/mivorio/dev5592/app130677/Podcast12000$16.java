package com.mivorio.dev5592.app130677;

final class Podcast12000$16
    implements TrackInfoCallback
{

    final AudioItem item;
    final Podcast12000 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. A null trackinfo still opens the dialog, with artist, album
        // and year blank.
        this$0.removeDialog(3);
        Podcast12000.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Podcast12000.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast12000.access$4900(this$0);
        // Every field is filled before showDialog(2), so the dialog gets this item's values.
        this$0.showDialog(2);
    }

    Podcast12000$16(Podcast12000 podcast12000, AudioItem audioitem)
    {
        this$0 = podcast12000;
        item = audioitem;
    }
}
