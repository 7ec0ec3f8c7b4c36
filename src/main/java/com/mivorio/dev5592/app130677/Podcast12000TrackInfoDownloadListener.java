/*
 * Connects a Downloader request back to Podcast12000 for one AudioItem: success hands the
 * DownloadResult and this item to owner.showTrackInfo, while an error can only store its url
 * argument in owner.lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast12000TrackInfoDownloadListener
    implements Downloader.DownloadListener
{

    final AudioItem item;
    final Podcast12000 owner;

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        // Passes the result to the outer activity along with the item it belongs to.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String url, int code)
    {
        // Only statuses -3 and -1 keep the text in lastBadHtml. All other statuses are ignored.
        if (code == -3 || code == -1)
        {
            owner.lastBadHtml = url;
        }
    }

    Podcast12000TrackInfoDownloadListener(Podcast12000 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
