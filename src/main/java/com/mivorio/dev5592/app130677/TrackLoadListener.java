/*
 * Forwards a finished download with its audio item to showTrackInfo; on error it only records the
 * url in lastBadHtml for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev5592.app130677;

final class TrackLoadListener implements Downloader.DownloadListener {
	
	final Podcast17425 podcast;
	final AudioItem item;
	
	TrackLoadListener(Podcast17425 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int result) {
		// remember the url for these two download error codes
		if ((result == -3) || (result == -1)) {
			podcast.lastBadHtml = url;
		}
	}
}
