/*
 * Holds the Podcast3267 and AudioItem of one track info download, so an asynchronous result can be
 * matched to the item that started it.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download listener tied to one AudioItem. Results go back to the owning Podcast3267, which also
 * keeps the status text.
 */
final class Podcast3267TrackInfoDownloadListener
    implements Downloader.DownloadListener
{

    final Podcast3267 podcast;
    final AudioItem item;

    Podcast3267TrackInfoDownloadListener(Podcast3267 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        // Passes the result along with the item this listener was created for.
        podcast.showTrackInfo(item, result);
    }

    /**
     * The string argument is stored as given. Each -3 or -1 error overwrites earlier text, and all
     * other codes leave it unchanged.
     */
    @Override
    public final void onDownloadError(String url, int code)
    {
        // Keep the response text for these status codes
        if(code == -3 || code == -1)
            podcast.lastBadHtml = url;
    }

}
