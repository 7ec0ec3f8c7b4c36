/*
 * Download listener bound to one podcast and item at construction; on completion it passes that
 * item and the DownloadResult to the podcast's showTrackInfo.
 */
package com.mivorio.dev5592.app130677;

/**
 * Only status codes -3 and -1 store the returned HTML in lastBadHtml. Every other code is ignored.
 */
final class Podcast39127TrackInfoDownloadListener
    implements Downloader.DownloadListener
{

    final AudioItem item;
    final Podcast39127 podcast;

    Podcast39127TrackInfoDownloadListener(Podcast39127 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String html, int code)
    {
        // For example, code -1 replaces lastBadHtml with html, while code -2 leaves the earlier
        // value in place.
        if(code == -3 || code == -1)
            podcast.lastBadHtml = html;
    }
}
