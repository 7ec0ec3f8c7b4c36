package com.mivorio.dev5592.app130677;

/**
 * Passes one item's download results back to the activity.
 */
final class Radio1042$15 implements Downloader.DownloadListener
{
    final Radio1042 activity;
    final AudioItem var$item;

    Radio1042$15(Radio1042 activity, AudioItem item)
    {
        this.activity = activity;
        var$item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        activity.showTrackInfo(var$item, result);
    }

    @Override
    public final void onDownloadError(String extra, int code)
    {
        // Only codes -3 and -1 keep the extra text; other codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = extra;
        }
    }
}
