/*
 * Passes a download for one item back to the Podcast34443 owner. On completion it calls
 * showTrackInfo with the stored item and the result, and on error it may keep the HTML text.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34443TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Podcast34443 owner;
    final AudioItem     item;

    Podcast34443TrackInfoDownloadListener(Podcast34443 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other failure codes are
        // ignored here.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
