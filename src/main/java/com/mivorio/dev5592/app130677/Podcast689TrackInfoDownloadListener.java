/*
 * Links one item to a download. A completed result reaches outer.showTrackInfo together with that
 * item. Failures never call showTrackInfo. For codes -3 and -1, badHtml replaces lastBadHtml; any
 * other code leaves it as it was.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download listener for one track; it passes the result to the owning screen along with the item.
 */
final class Podcast689TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast689 outer;
    final AudioItem item;
    Podcast689TrackInfoDownloadListener(Podcast689 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onDownloadError(String badHtml, int resultCode) {
        // Keep the page returned with these result codes
        if (resultCode == -3 || resultCode == -1) {
            outer.lastBadHtml = badHtml;
        }
    }
}
