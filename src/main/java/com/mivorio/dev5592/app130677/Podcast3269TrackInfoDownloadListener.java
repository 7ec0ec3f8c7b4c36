/*
 * Download listener for a Podcast3269 that keeps the requested AudioItem, so a finished result is
 * shown for that item.
 */
package com.mivorio.dev5592.app130677;

// ===== INNER/ANONYMOUS CLASS =====

final class Podcast3269TrackInfoDownloadListener implements Downloader.DownloadListener { 
	Podcast3269TrackInfoDownloadListener(Podcast3269 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	final Podcast3269 podcast;
	final AudioItem item;

	/**
	 * Every result is passed on unfiltered.
	 */
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
	
	/**
	 * Only metaInt values -3 and -1 record the text. All other values are ignored.
	 */
	@Override
	public final void onDownloadError(String url, int code) {
		if (code == -3 || code == -1) {
			// Each matching error overwrites the text stored before.
			podcast.lastBadHtml = url; 
		} 

	}
}
