package com.mivorio.dev5592.app130677;

/**
 * Fills only the title and URL and leaves the other info fields empty, then shows dialog 2 the
 * same way the callback does.
 */
final class Podcast39129$17
    implements Runnable
{

    final Podcast39129 this$0;

    Podcast39129$17(Podcast39129 podcast39129, AudioItem audioitem)
    {
        this$0 = podcast39129;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast39129.access$4700(this$0);
        Podcast39129.access$4900(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Podcast39129.access$4500(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
