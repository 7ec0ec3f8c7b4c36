/*
 * Connects a Downloader to Podcast40153 for one AudioItem: success forwards the item and the
 * DownloadResult to podcast.showTrackInfo, while errors can at most update podcast.lastBadHtml and
 * never show anything.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener for the download of one AudioItem.
 */
final class Podcast40153TrackInfoDownloadListener
implements Downloader.DownloadListener
{

    final Podcast40153 podcast;
    /**
     * Captured at construction and passed back unchanged with the result.
     */
    final AudioItem item;

    Podcast40153TrackInfoDownloadListener(Podcast40153 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String errorMessage, int errorCode)
    {
        // Only codes -3 and -1 keep the message, in lastBadHtml; other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            podcast.lastBadHtml = errorMessage;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        podcast.showTrackInfo(item, result);
    }
}
