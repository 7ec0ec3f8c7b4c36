/*
 * Routes the outcome of one item's download back to the podcast object. A finished download goes
 * to showTrackInfo with that item, and the failure codes listed below keep the returned source.
 */
package com.mivorio.dev5592.app130677;

final class Podcast36416DownloadListener implements Downloader.DownloadListener {
	final Podcast36416 podcast;
	final AudioItem item;
	
	Podcast36416DownloadListener(Podcast36416 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
	
	/**
	 * Keeps the source when the response code is -3 or -1.
	 */
	@Override
	public final void onDownloadError(String source, int httpResponseCode) {
    	if ((httpResponseCode == -3) || (httpResponseCode == -1)) {
    		podcast.lastBadHtml = source;
    	}
	}
}
