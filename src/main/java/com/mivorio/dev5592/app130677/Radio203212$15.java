package com.mivorio.dev5592.app130677;

/**
 * Forwards completion for one item. Of the status codes, only -3 and -1 record the url.
 */
final class Radio203212$15 implements Downloader.DownloadListener {
	 Radio203212$15(Radio203212 arg1, AudioItem arg2) {
		 radio  = arg1;
		 item  = arg2;
	}

	@Override
	public void onDownloadComplete(DownloadResult arg2) {
		radio.showTrackInfo(item, arg2);
	}

	@Override
	public void onDownloadError(String arg2, int arg3) {
		if (arg3 != -3 && arg3 != -1) {
			return;
		}

		// Only the most recent such url is kept.
		radio.lastBadUrl = arg2;
	}

	 final Radio203212 radio;
	 final AudioItem item;
}
