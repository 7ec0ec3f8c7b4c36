/*
 * Forwards one item's download outcome to Radio52414: success calls showTrackInfo with the
 * captured item, and failure can only change lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Radio52414TrackDownloadListener implements Downloader.DownloadListener {

	final Radio52414 radio;
	final AudioItem item;
	
	Radio52414TrackDownloadListener(final Radio52414 radio, final AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadError(final String text, final int code) {

		// Only codes -3 and -1 record the text as lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = text;
		}
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {

		// The item is the one captured at construction, not one read from the result.
		radio.showTrackInfo(item, result);
	}
}
