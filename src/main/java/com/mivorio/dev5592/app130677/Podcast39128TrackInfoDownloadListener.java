/*
 * Download callbacks for a single item: a completed download goes with the item to the podcast's
 * showTrackInfo, and only error codes -3 and -1 change the podcast's state.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener for one item's download; it holds the activity and item it was created with.
 */
final class Podcast39128TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final Podcast39128 podcast;
    final AudioItem item;
    
    Podcast39128TrackInfoDownloadListener(Podcast39128 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(DownloadResult downloadResult)
    {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onDownloadError(String url, int errorCode)
    {
        // Only these two codes record the filename in lastBadHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            // Stores the url argument; a later -3 or -1 error overwrites it, while other codes
            // keep it.
            this.podcast.lastBadHtml = url;
        }
    }
}
