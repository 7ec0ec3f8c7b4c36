/*
 * Download listener bound to one Podcast36894 and AudioItem. A finished download is passed with
 * the item to showTrackInfo; a failure is only recorded, never shown, and no dialog is closed
 * here.
 */
package com.mivorio.dev5592.app130677;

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
    public final void onDownloadComplete(DownloadResult result)
    {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String url, int code)
    {
        // Only failure codes -3 and -1 keep the message in lastBadHtml. Other failures are dropped
        // here.
        if(code == -3 || code == -1)
            podcast.lastBadHtml = url;
    }

    final Podcast36894 podcast;
    final AudioItem item;
}
