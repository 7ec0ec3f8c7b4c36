/*
 * Has only two effects: a showTrackInfo call with the captured item when a download completes, and
 * a possible write to Radio17672's lastBadHtml when it fails.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener for a single item's download. The result is passed back to the activity together with
 * that item.
 */
final class Radio17672TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final Radio17672 owner;
    final AudioItem item;

    Radio17672TrackInfoDownloadListener(Radio17672 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onDownloadComplete(DownloadResult result)
    {
        // The item comes from construction, so the result stays tied to the item whose download
        // produced it.
        owner.showTrackInfo(item, result);
    }

    @Override
    final public void onDownloadError(String html, int responseCode)
    {
        // Only codes -3 and -1 store the page in lastBadHtml. Any other code leaves the previous
        // value in place.
        if ((responseCode == -3) || (responseCode == -1))
            owner.lastBadHtml = html;
    }
}
