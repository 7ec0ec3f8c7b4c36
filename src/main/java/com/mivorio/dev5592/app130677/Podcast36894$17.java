package com.mivorio.dev5592.app130677;

// Referenced classes of package com.mivorio.dev5592.app130677:
//            Podcast36894, AudioItem

final class Podcast36894$17
    implements Runnable
{

    Podcast36894$17(Podcast36894 podcast36894, AudioItem audioitem)
    {
        super();
        podcast = podcast36894;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast36894 podcast;
    final AudioItem item;
}
