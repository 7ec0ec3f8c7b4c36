/*
 * Forwards one audio item's download callbacks to its owner: a finished result goes to
 * showTrackInfo with the item, and failure codes -3 or -1 store the url in owner.lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class ItemDownloadListener implements Downloader.DownloadListener {
	private final AudioItem item;
	private final Podcast30564 owner;

	ItemDownloadListener(Podcast30564 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int whatFailed) {
		// Only these failure codes mark the url as bad
		if (-3==whatFailed ||
				-1==whatFailed) owner.lastBadHtml = url;
	}
}
