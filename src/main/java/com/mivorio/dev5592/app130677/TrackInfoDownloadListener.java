/*
 * Passes a finished track-info download to the podcast activity for display; for error codes -3 or
 * -1 it keeps the returned HTML in lastBadHtml and ignores other errors.
 */
package com.mivorio.dev5592.app130677;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Podcast12001 podcast;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Podcast12001 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) { // -- DownloadListener Methods
		this.podcast.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onDownloadError(final String html, final int error) { //  -- DownloadListener Methods
		if (error == -3 || error == -1) {
			this.podcast.lastBadHtml = html;
		}
	}
}
