package com.mivorio.dev5592.app130677;

/**
 * Fills only the title and description and leaves the other info fields empty, then shows dialog 2 the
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
        this$0.metadataTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
