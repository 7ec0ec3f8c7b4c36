package com.mivorio.dev5592.app130677;

final class Podcast_1617132364_80ee3b13f6$17
    implements Runnable
{

    final Podcast_1617132364_80ee3b13f6 outer;
    final AudioItem item;

    Podcast_1617132364_80ee3b13f6$17(Podcast_1617132364_80ee3b13f6 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.updateInfoUI();
        // Same as the track-info path but with empty metadata. Here local playback is paused
        // before the cast fields are set.
        outer.pauseLocalPlayback();
        outer.castedItem = item.title;
        outer.castedArtist = "";
        outer.castedAlbum = "";
        outer.castedAlbumArt = "";
        outer.castedYellowPages = "";
        outer.castedTrigger = item.url;
        outer.initiateCast();
        outer.paused = true;
        outer.showDialog(2);
    }

}
