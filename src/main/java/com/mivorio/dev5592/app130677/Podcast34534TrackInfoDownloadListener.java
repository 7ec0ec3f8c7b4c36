/*
 * Download callback that ties one AudioItem to Podcast34534. A completed download goes with that
 * item to showTrackInfo.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34534TrackInfoDownloadListener implements Downloader.DownloadListener {
	
	Podcast34534TrackInfoDownloadListener(Podcast34534 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadError(String url, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml; all other codes are
		// ignored.
		if (code == -3 || code == -1) {
			podcast.lastBadHtml = url;
		}
	}
	
	/**
	 * Declared after the methods, but assigned in the constructor before any callback can run.
	 */
	final AudioItem item;
	final Podcast34534 podcast;
}
