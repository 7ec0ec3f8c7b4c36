package com.mivorio.dev5592.app130677;

final class Podcast_1617132364_80ee3b13f6$16
    implements TrackInfoCallback
{

    final Podcast_1617132364_80ee3b13f6 outer;
    final AudioItem item;

    Podcast_1617132364_80ee3b13f6$16(Podcast_1617132364_80ee3b13f6 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed first and dialog 2 is shown last. A null info leaves artist, album
        // and art empty rather than null.
        outer.removeDialog(3);
        outer.updateInfoUI();
        // All casted* fields are assigned before initiateCast(); keep that order if it reads them.
        outer.castedItem = item.title;
        if(info != null)
        {
            outer.castedArtist = info.artist;
            outer.castedAlbum = info.album;
            outer.castedAlbumArt = info.albumArt;
        } else
        {
            outer.castedArtist = "";
            outer.castedAlbum = "";
            outer.castedAlbumArt = "";
        }
        outer.castedYellowPages = "";
        outer.castedTrigger = item.url;
        outer.initiateCast();
        outer.paused = true;
        outer.pauseLocalPlayback();
        outer.showDialog(2);
    }

}
