package com.mivorio.dev5592.app130677;

final class Podcast12000$17
    implements Runnable
{

    final AudioItem item;
    final Podcast12000 this$0;

    @Override
    public final void run()
    {
        // The same display as the track-info callback, without a lookup result. Only title and
        // description come from the item, and every other field is blanked.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast12000$17(Podcast12000 podcast12000, AudioItem audioitem)
    {
        this$0 = podcast12000;
        item = audioitem;
    }
}
