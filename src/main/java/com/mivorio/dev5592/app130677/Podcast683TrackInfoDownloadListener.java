/*
 * Ties one audio item to a download. A completed result is handed, with that item, to the screen's
 * showTrackInfo. Failures never call showTrackInfo, so no dialog changes from this class when a
 * download fails.
 */
package com.mivorio.dev5592.app130677;

/**
 * Receives the download for one item's track info.
 */
final class Podcast683TrackInfoDownloadListener implements Downloader.DownloadListener {
	
	final Podcast683 podcast;

	final AudioItem item;

	Podcast683TrackInfoDownloadListener(Podcast683 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode) {
		// Only these two codes keep the returned HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = html;
		}

	}
}
