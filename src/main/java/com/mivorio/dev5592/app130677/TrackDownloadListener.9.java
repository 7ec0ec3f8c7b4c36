package com.mivorio.dev5592.app130677;

final class TrackDownloadListener implements Downloader.DownloadListener {

	final Radio52414 radio;
	final AudioItem item;
	
	TrackDownloadListener(final Radio52414 radio, final AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String text, final int code) {

		// Only codes -3 and -1 record the text as lastFailedUrl. Other codes are ignored.
		if (code == -3 || code == -1) {
			radio.lastFailedUrl = text;
		}
	}

	@Override
	public final void onResult(final DownloadResult result) {

		radio.showTrackInfo(item, result);
	}
}
