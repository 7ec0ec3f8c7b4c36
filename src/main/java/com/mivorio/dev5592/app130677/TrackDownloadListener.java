/*
 * Download callback for one track: on completion it passes the item and result to the owner, and
 * on error code -3 or -1 it records the url in lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Podcast30070 owner;
    final AudioItem item;

    TrackDownloadListener(Podcast30070 podcast, AudioItem item) {
       owner = podcast;
       this.item = item;
    }

    @Override public final void onDownloadComplete(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override public final void onDownloadError(final String url, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
