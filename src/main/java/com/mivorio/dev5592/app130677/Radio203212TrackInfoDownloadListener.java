/*
 * Binds one download to a Radio203212 and the item it was started for; success calls showTrackInfo
 * with that item, and a failure can only change lastBadUrl.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards completion for one item. Of the status codes, only -3 and -1 record the url.
 */
final class Radio203212TrackInfoDownloadListener implements Downloader.DownloadListener {
	 Radio203212TrackInfoDownloadListener(Radio203212 radio, AudioItem item) {
		 this.radio = radio;
		 this.item = item;
	}

	@Override
	public void onDownloadComplete(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public void onDownloadError(String url, int code) {
		// Other codes return here, leaving lastBadUrl unchanged.
		if (code != -3 && code != -1) {
			return;
		}

		// Only the most recent such url is kept.
		radio.lastBadUrl = url;
	}

	 final Radio203212 radio;
	 final AudioItem item;
}
