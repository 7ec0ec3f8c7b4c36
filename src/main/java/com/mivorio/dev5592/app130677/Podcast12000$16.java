package com.mivorio.dev5592.app130677;

final class Podcast12000$16
    implements TrackInfoTask.Listener
{

    final AudioItem item;
    final Podcast12000 this$0;

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed first. A file without a tag still opens the dialog, with artist,
        // album and year blank.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = artist;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.gettingTrackInfoItem = null;
        // Every field is filled before showDialog(2), so the dialog gets this item's values.
        this$0.showDialog(2);
    }

    Podcast12000$16(Podcast12000 podcast12000, AudioItem audioitem)
    {
        this$0 = podcast12000;
        item = audioitem;
    }
}
