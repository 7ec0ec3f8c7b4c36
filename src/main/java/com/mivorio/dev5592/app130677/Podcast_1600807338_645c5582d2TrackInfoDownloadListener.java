/*
 * Download listener tied to one item of the owner. A completed download goes to showTrackInfo, and
 * an error only updates the owner's lastBadHtml field, leaving the dialogs alone.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1600807338_645c5582d2TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast_1600807338_645c5582d2 owner;
    final AudioItem item;

    Podcast_1600807338_645c5582d2TrackInfoDownloadListener(final Podcast_1600807338_645c5582d2 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        // Passes the result on together with the item captured when this listener was made.
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadError(final String url, final int code) {
        // Only status codes -3 and -1 keep the passed text. Other codes leave lastBadHtml
        // unchanged.
        if (code == -3 || code == -1) {
            // For example, code -1 stores url here, while a later error with either code
            // overwrites it.
            this.owner.lastBadHtml = url;
        }
    }
}
