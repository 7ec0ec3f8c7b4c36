/*
 * Download callback bound to one Podcast34505 and one AudioItem. A finished download is handed,
 * with that item, to showTrackInfo, and a failure only records the response body for two status
 * codes.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards download results for one track to the podcast screen.
 */
final class Podcast34505TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast34505 podcast;
	final AudioItem item;
	
	Podcast34505TrackInfoDownloadListener(Podcast34505 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String content, int status) {
		// Only these two statuses keep the response body in lastBadHtml. Other errors are ignored.
		if(status == -3 || status == -1) {
			podcast.lastBadHtml = content;
		}

	}
}
