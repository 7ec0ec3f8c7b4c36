/*
 * Downloader listener for one AudioItem of Podcast599: a completed download goes with its item to
 * podcast.showTrackInfo, and errors at most update podcast.lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast599DownloadHandler implements Downloader.DownloadListener {
	final Podcast599 podcast;
	/**
	 * Fixed at construction, so the result is always paired with the item the download was started
	 * for.
	 */
	final AudioItem item;
	
	Podcast599DownloadHandler(final Podcast599 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadError(final String html, final int status) {
		// Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Other error statuses are
		// ignored here.
		if (status == -3 || status == -1) {
			podcast.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onDownloadComplete(final com.mivorio.dev5592.app130677.DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
}
