/*
 * Bridges a download for one AudioItem to a Podcast35812: a completed DownloadResult goes with the
 * item to showTrackInfo. The failure path never closes dialogs or shows a message itself.
 */
package com.mivorio.dev5592.app130677;

/**
 * Passes a finished download to showTrackInfo. On failure it only records the url, and only for
 * the two codes below.
 */
final class Podcast35812TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast35812 podcast;
	final AudioItem item;

	Podcast35812TrackInfoDownloadListener(Podcast35812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String url, final int result) {
		// remember the url that failed
		if ((result == -3) || (result == -1)) {
			podcast.lastBadHtml = url;
		}
	}
}
