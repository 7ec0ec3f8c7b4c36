/*
 * Hands one item's download outcome to Radio1042. Completion calls showTrackInfo with the captured
 * item. An error with code -3 or -1 stores its extra text in lastBadHtml, replacing any earlier
 * value.
 */
package com.mivorio.dev5592.app130677;

/**
 * Passes one item's download results back to the activity.
 */
final class Radio1042TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final Radio1042 activity;
    final AudioItem item;

    Radio1042TrackInfoDownloadListener(Radio1042 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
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
