/*
 * Routes one download's outcome back to Podcast12449: onDownloadComplete passes the result with
 * this listener's item to showTrackInfo, and onDownloadError keeps its url argument in lastBadHtml
 * only for codes -3 and -1, ignoring any other code.
 */
package com.mivorio.dev5592.app130677;

/** Callback for downloads of an audio item. */
final class Podcast12449TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast12449 podcast;
	final AudioItem item;
    Podcast12449TrackInfoDownloadListener(final Podcast12449 podcast, final AudioItem item) {
    	this.podcast = podcast;
    	this.item = item;
    }
    @Override
    public final void onDownloadError(final String url, final int code) {
        // Only the negative progress codes -3 and -1 record the title. Ordinary percentages are
        // ignored.
        if ((code == -3) || (code == -1)) {
            podcast.lastBadHtml = url;
        }
    }
    @Override
    public final void onDownloadComplete(final DownloadResult result) {
    	podcast.showTrackInfo(item, result);
    }
}
