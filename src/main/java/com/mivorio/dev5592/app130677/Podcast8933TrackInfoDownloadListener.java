/*
 * Download callback for Podcast8933. A completed result goes to showTrackInfo with the captured
 * item. A failure never calls showTrackInfo, so no dialog changes here; it can only update
 * lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download listener for one audio item. A finished download is handed to showTrackInfo along with
 * that item.
 */
final class Podcast8933TrackInfoDownloadListener
        implements Downloader.DownloadListener
{
    final Podcast8933 owner;
    final AudioItem item;

    @Override
    public final void onDownloadError(String url, int code)
    {
        // Only failure codes -3 and -1 store the url in lastBadHtml. Any other code leaves the
        // previous value.
        if (code == -3 || code == -1)
        {
            this.owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    /**
     * Both fields are set once here. Every later callback reads the same owner and item.
     */
    Podcast8933TrackInfoDownloadListener(Podcast8933 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
