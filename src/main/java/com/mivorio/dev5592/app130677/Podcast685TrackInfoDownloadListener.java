/*
 * Download callback bound to one item. Success passes the result and that item to showTrackInfo.
 * Failure never reaches showTrackInfo and shows nothing; it can only update lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast685TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast685 podcast;
	final AudioItem item;
	Podcast685TrackInfoDownloadListener(final Podcast685 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String details, final int code) {
		// Only these two codes keep the details in lastBadHtml; other errors are ignored.
		if (code == -3 || code == -1) {
			podcast.lastBadHtml = details;
		}
	}
}
