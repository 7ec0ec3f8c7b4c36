/*
 * Bridges Downloader callbacks to Podcast18358 for a single AudioItem. Apart from the two
 * references given at construction, the listener holds no state.
 */
package com.mivorio.dev5592.app130677;

/**
 * Hands a finished download for item to podcast. Errors keep only their message, and only for some
 * error numbers.
 */
final class Podcast18358TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast18358 podcast;
	final AudioItem item;
	Podcast18358TrackInfoDownloadListener(Podcast18358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// Passes along the item captured at construction, so the podcast receives it with the
		// result.
		podcast.showTrackInfo(item, result);
	}
	@Override
	public final void onDownloadError(String errorMessage, int errorNumber) {
		// Only error numbers -3 and -1 keep the message; other errors are dropped.
		if (errorNumber == -3 || errorNumber == -1) {
			podcast.lastBadHtml = errorMessage;
		}
	}
}
