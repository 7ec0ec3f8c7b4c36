package com.mivorio.dev5592.app130677;

final class Radio17672$16 implements TrackInfoTask.Listener
{
    final Radio17672 this$0;
    final AudioItem val$item;

    Radio17672$16(Radio17672 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    final public void onTrackInfo(String title, String album, String artist, String year)
    {
        // Closes dialog 3, fills the track fields, then opens dialog 2.
        this$0.removeDialog(3);
        this$0.loadTask = null;
        this$0.trackTitle = val$item.title;
        // A file without a tag gives empty strings, so nothing carries over from the previous
        // track.
        this$0.trackArtist = artist;
        this$0.trackAlbum = album;
        this$0.trackYear = year;
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // Runs only after every track field is set, and before the dialog is shown.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
