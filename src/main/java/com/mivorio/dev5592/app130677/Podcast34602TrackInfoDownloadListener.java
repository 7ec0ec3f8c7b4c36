/*
 * Download callback binding one AudioItem to Podcast34602. On completion it passes that item and
 * the result to showTrackInfo, and on failure the only field it may write is lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34602TrackInfoDownloadListener implements Downloader.DownloadListener
{
    /**
     * Set once in the constructor, so every callback reports to the same owner and item.
     */
    final Podcast34602 owner;
    final AudioItem item;

    Podcast34602TrackInfoDownloadListener(Podcast34602 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String html, int reason)
    {
        // Only failures with reason -3 or -1 keep the returned html on the owner. Other failures
        // are dropped without effect.
        if (reason == -3 || reason == -1)
        {
            owner.lastBadHtml = html;
        }
    }
}
