/*
 * Listener for one AudioItem on a Podcast38331: a completed DownloadResult is passed with the item
 * to showTrackInfo, and a failure only records its text without touching dialogs.
 */
package com.mivorio.dev5592.app130677;

final class Podcast38331TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast38331 podcast;
	final AudioItem item;
	Podcast38331TrackDownloadListener(Podcast38331 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String error, int failedAction) {
		// Only action codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
		if(failedAction == -3 || failedAction == -1) {
			podcast.lastBadHtml = error;
		}
	}
}
