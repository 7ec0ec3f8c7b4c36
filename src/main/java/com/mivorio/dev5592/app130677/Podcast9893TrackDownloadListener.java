/*
 * Download callback bound to one item. Success forwards the result with that item to
 * showTrackInfo. A failure never calls showTrackInfo and can only update lastBadHtml on the
 * screen.
 */
package com.mivorio.dev5592.app130677;

final class Podcast9893TrackDownloadListener implements Downloader.DownloadListener {

    final Podcast9893 podcast;
    final AudioItem item;

    Podcast9893TrackDownloadListener(final Podcast9893 podcast, AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {

        // The item comes from the constructor, so each result is matched to the entry this
        // listener was built for.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String currentUrl, int errorCode) {

        // Only error codes -3 and -1 record the failing URL. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = currentUrl;
        }
    }
}
