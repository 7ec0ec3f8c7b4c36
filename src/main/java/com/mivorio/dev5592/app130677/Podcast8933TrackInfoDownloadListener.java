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
    public final void onDownloadError(String s, int i)
    {
        boolean flag = true;
        // Only failure codes -3 and -1 store s in lastBadHtml. Any other code leaves the previous
        // value.
        if (i != -3 && i != -1) flag = false;
        if (flag)
        {
            this.owner.lastBadHtml = s;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        owner.showTrackInfo(item, downloadresult);
    }

    Podcast8933TrackInfoDownloadListener(Podcast8933 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
