/*
 * Passes a finished download's result to the podcast screen so it can show track info for the one
 * audio item given at construction.
 */
package com.mivorio.dev5592.app130677;

final class PodcastDownloadListener implements Downloader.DownloadListener {
	final Podcast40151 podcast;
	final AudioItem item;

	PodcastDownloadListener(final Podcast40151 podcast,
			final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the HTML; any other error is ignored and leaves
		// lastBadHtml as it was.
		if (errorCode == -3
				|| errorCode == -1)
			podcast.lastBadHtml = html;
	}
}
