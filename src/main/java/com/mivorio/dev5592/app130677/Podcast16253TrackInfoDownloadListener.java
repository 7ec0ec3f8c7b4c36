/*
 * Download callback for one AudioItem on Podcast16253. Completion hands the result to
 * owner.showTrackInfo together with the captured item. An error at most updates owner.lastBadHtml
 * and shows nothing itself.
 */
package com.mivorio.dev5592.app130677;

final class Podcast16253TrackInfoDownloadListener implements Downloader.DownloadListener {
    /**
     * Set once in the constructor, so the listener never changes which screen or item it reports
     * for.
     */
    final Podcast16253 owner;

    final AudioItem item;

    Podcast16253TrackInfoDownloadListener(Podcast16253 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The owner decides how to present the downloaded result.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String err, int status) {
        // Only statuses -3 and -1 keep the error text in lastBadHtml. Other statuses are ignored.
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = err;
        }
    }
}
