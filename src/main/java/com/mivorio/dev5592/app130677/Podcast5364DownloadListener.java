/*
 * Handles download callbacks for one audio item. A completed download shows the item's track info,
 * and error codes -3 or -1 record the failing URL in lastBadHtml. Other codes are ignored.
 */
package com.mivorio.dev5592.app130677;

final class Podcast5364DownloadListener implements Downloader.DownloadListener {

    final AudioItem item;
    final Podcast5364 podcast;

    Podcast5364DownloadListener(Podcast5364 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        if (code == -3 || code == -1) {
            this.podcast.lastBadHtml = url;
        }
    }
}
