package com.mivorio.dev5592.app130677;

/**
 * Listener for a single item's download. The result is passed back to the activity together with
 * that item.
 */
final class Radio17672$15 implements Downloader.DownloadListener
{
    final Radio17672 this$0;
    final AudioItem val$item;

    Radio17672$15(Radio17672 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    final public void onDownloadComplete(DownloadResult result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    final public void onDownloadError(String html, int responseCode)
    {
        // Only codes -3 and -1 store the page in lastBadHtml. Any other code leaves the previous
        // value in place.
        if ((responseCode == -3) || (responseCode == -1))
            this$0.lastBadHtml = html;
    }
}
