package com.mivorio.dev5592.app130677;

final class Podcast8933$16
        implements TrackInfoTask.Listener
{
    final Podcast8933 this$0;
    final AudioItem val$audioItem;

    /**
     * Title and description always come from the audio item. A file without a tag leaves artist,
     * album and year blank.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = artist;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

    Podcast8933$16(Podcast8933 podcast8933, AudioItem audioitem)
    {
        this$0 = podcast8933;
        val$audioItem = audioitem;
    }
}
