/*
 * Forwards one item's Downloader outcome to the owner. A finished download goes to showTrackInfo
 * with the captured item, and a failure with status -3 or -1 leaves its url argument in
 * lastFailedHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener for the track info download, reporting back to its owning screen.
 */
final class Podcast_1625001576_ef88b2f153TrackInfoDownloadListener implements Downloader.DownloadListener
{
    Podcast_1625001576_ef88b2f153TrackInfoDownloadListener(Podcast_1625001576_ef88b2f153 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    // Get track info
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult)
    {
        // Passes the item fixed at construction, not one taken from the result.
        owner.showTrackInfo(item, downloadResult);
    }

    // Err handler
	@Override
	public final void onDownloadError(String url, int status)
    {
        // Only statuses -3 and -1 record the url in lastFailedHtml. Other failures are ignored.
        if (status == -3 || status == -1)
        {
            owner.lastFailedHtml = url;
        }
    }

    final Podcast_1625001576_ef88b2f153 owner;
    final AudioItem item;
}
