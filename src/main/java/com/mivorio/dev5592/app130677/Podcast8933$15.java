package com.mivorio.dev5592.app130677;

/**
 * Download listener for one audio item. A finished download is handed to showTrackInfo along with
 * that item.
 */
final class Podcast8933$15
        implements Downloader.DownloadListener
{
    final Podcast8933 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onDownloadError(String s, int i)
    {
        boolean flag = true;
        // Only failure codes -3 and -1 store s in lastBadHtml. Any other code leaves the previous
        // value.
        if (i != -3 && i != -1) flag = false;
        if (flag)
        {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(val$audioItem, downloadresult);
    }

    Podcast8933$15(Podcast8933 podcast8933, AudioItem audioitem)
    {
        this$0 = podcast8933;
        val$audioItem = audioitem;
    }
}
