package com.mivorio.dev5592.app130677;

/**
 * Binds one AudioItem to the download callbacks.
 */
final class Podcast38701$15 implements Downloader.DownloadListener {
	final Podcast38701 this$0;
	final AudioItem val$item;

	Podcast38701$15(Podcast38701 podcast, AudioItem item) {
		this$0 = podcast;
		val$item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this$0.setTrackInfo(val$item, result);
	}

	@Override
	public final void onDownloadError(String html, int status) {
		// Remember the page for these statuses.
		if (status == -3 || status == -1) {
			// Other statuses leave lastBadHtml unchanged, so it holds the latest page for -3 or
			// -1.
			this$0.lastBadHtml = html;
		}
	}
}
