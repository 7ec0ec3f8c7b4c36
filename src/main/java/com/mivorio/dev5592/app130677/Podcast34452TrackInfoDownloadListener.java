/*
 * Bridges one item's track info download to the outer podcast. A completed result goes to
 * showTrackInfo together with that item, while a failure only records its response text.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download listener tied to one audio item. Finished results go to the outer podcast along with
 * that item.
 */
final class Podcast34452TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast34452 outer;
    final AudioItem item;

    Podcast34452TrackInfoDownloadListener(Podcast34452 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The item captured at construction goes along, so the result is shown for the item that
        // started the download.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Keep the response text only for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave lastBadHtml unchanged.
            this.outer.lastBadHtml = html;
        }

    }
}
