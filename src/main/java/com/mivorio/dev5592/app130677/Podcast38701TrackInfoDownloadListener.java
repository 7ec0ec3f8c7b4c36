/*
 * Download listener bound to one item: a finished download goes with that item to the owner's
 * setTrackInfo, and a failure with status -3 or -1 stores its html in the owner's lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Binds one AudioItem to the download callbacks.
 */
final class Podcast38701TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast38701 owner;
	final AudioItem item;

	/**
	 * Owner and item are final and set only here, so each item needs its own listener.
	 */
	Podcast38701TrackInfoDownloadListener(Podcast38701 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.setTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int status) {
		// Remember the page for these statuses.
		if (status == -3 || status == -1) {
			// Other statuses leave lastBadHtml unchanged, so it holds the latest page for -3 or
			// -1.
			owner.lastBadHtml = html;
		}
	}
}
