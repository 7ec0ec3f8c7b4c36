/*
 * Download callback for Podcast742. A completed download goes to showTrackInfo with the item
 * captured at construction. A failed one never calls showTrackInfo; it can only update
 * lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listens for the download of one audio item and passes the result to the owner together with that
 * item.
 */
final class Podcast742TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast742 owner;
    final AudioItem item;

    Podcast742TrackInfoDownloadListener(Podcast742 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // The item comes from the constructor, not from downloadResult, so the result is always
        // paired with the item this listener was built for.
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String htmlString, int code) {
        // Only codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml at its previous
        // value.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = htmlString;
        }
    }
}
