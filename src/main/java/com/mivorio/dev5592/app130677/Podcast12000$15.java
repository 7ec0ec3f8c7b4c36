package com.mivorio.dev5592.app130677;

final class Podcast12000$15
    implements Downloader.DownloadListener
{

    final AudioItem item;
    final Podcast12000 this$0;

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        // Passes the result to the outer activity along with the item it belongs to.
        this$0.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only statuses -3 and -1 keep the text in lastBadHtml. All other statuses are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Podcast12000$15(Podcast12000 podcast12000, AudioItem audioitem)
    {
        this$0 = podcast12000;
        item = audioitem;
    }
}
