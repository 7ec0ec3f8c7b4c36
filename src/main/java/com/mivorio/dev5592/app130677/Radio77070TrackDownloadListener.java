/*
 * Routes one item's download back to Radio77070: success shows the result for the captured item
 * through showTrackInfo, and failure touches only lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Radio77070TrackDownloadListener implements Downloader.DownloadListener {
		private final Radio77070 radio;
		private final AudioItem item;

		Radio77070TrackDownloadListener(Radio77070 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(DownloadResult downloadResult) {
			// Nothing else on the owner changes here.
			radio.showTrackInfo(item, downloadResult);
		}

		@Override
		public final void onDownloadError(String name, int code) {
			// Only codes -3 and -1 record the name. Any other error code is ignored.
			if (code == -3 || code == -1) 
				radio.lastBadHtml = name;
		}
	}
