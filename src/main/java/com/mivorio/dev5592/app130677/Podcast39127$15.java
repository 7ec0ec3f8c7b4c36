package com.mivorio.dev5592.app130677;

/**
 * Only status codes -3 and -1 store the returned HTML in lastBadHtml. Every other code is ignored.
 */
final class Podcast39127$15
    implements Downloader.DownloadListener
{

    final AudioItem item;
    final Podcast39127 podcast;

    Podcast39127$15(Podcast39127 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String html, int code)
    {
        if(code == -3 || code == -1)
            podcast.lastBadHtml = html;
    }
}
