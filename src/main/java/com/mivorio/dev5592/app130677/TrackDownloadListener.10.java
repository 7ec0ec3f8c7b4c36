package com.mivorio.dev5592.app130677;

final class TrackDownloadListener implements Downloader.DownloadListener {
		private final Radio77070 radio;
		private final AudioItem item;

		TrackDownloadListener(Radio77070 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onComplete(DownloadResult downloadResult) {
			radio.applyDownloadResult(item, downloadResult);
		}

		@Override
		public final void onError(String name, int code) {
			// Only codes -3 and -1 record the name. Any other error code is ignored.
			if (code == -3 || code == -1) 
				radio.downloadError = name;
		}
	}
