/*
 * Download listener for one item. Success hands the result and the item to the owner's
 * showTrackInfo, and failure may keep its url text in lastFailedHtml without touching the dialogs.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1610642656_a6c5441c73TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast_1610642656_a6c5441c73 owner;
	final AudioItem item;
	
	Podcast_1610642656_a6c5441c73TrackInfoDownloadListener(Podcast_1610642656_a6c5441c73 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadError(String url, int reason) {
		// Only failure codes -3 and -1 record the url; any other reason is ignored here.
		if ((-3 == reason) || (-1 == reason)) {
			owner.lastFailedHtml = url;
		}
	}	
}
