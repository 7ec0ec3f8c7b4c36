package com.mivorio.dev5592.app130677;

final class Radio17672$16 implements TrackInfoCallback
{
    final Radio17672 this$0;
    final AudioItem val$item;

    Radio17672$16(Radio17672 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo)
    {
        // Closes dialog 3, fills the track fields, then opens dialog 2.
        this$0.removeDialog(3);
        Radio17672.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        // With no track info the fields are cleared, so nothing carries over from the previous
        // track.
        if (trackInfo != null)
        {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        }
        else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // Runs only after every track field is set, and before the dialog is shown.
        Radio17672.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio17672.access$5400(this$0);
        this$0.showDialog(2);
    }
}
