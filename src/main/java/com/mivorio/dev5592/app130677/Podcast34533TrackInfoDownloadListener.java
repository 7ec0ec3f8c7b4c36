/*
 * Download callback for one AudioItem on Podcast34533. Success forwards the item and result to
 * showTrackInfo, and failure may keep the returned HTML.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34533TrackInfoDownloadListener implements Downloader.DownloadListener {

	private final Podcast34533 outer;
	private final AudioItem item;

	Podcast34533TrackInfoDownloadListener(Podcast34533 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	/**
	 * Only error codes -3 and -1 keep the returned HTML on the outer activity. Other codes are
	 * ignored.
	 */
	@Override
	public final void onDownloadError(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			// No break is needed here: this is the last statement in the switch, so both cases
			// share it.
			this.outer.lastBadHtml = html;
		}
	}
}
