package com.mivorio.dev5592.app130677;

// Referenced classes of package com.mivorio.dev5592.app130677:
//            Podcast36894, AudioItem, Downloader, DownloadResult

final class Podcast36894TrackInfoDownloadListener
    implements Downloader.DownloadListener
{

    Podcast36894TrackInfoDownloadListener(Podcast36894 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the message in lastBadHtml. Other failures are dropped
        // here.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast36894 podcast;
    final AudioItem item;
}
