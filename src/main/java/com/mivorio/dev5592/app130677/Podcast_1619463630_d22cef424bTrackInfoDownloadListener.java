/*
 * Bridges one item's Downloader request back to the owner. A completed download goes to
 * showTrackInfo with the captured item, and selected failures leave the response text in
 * lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Sends the download result to owner.showTrackInfo for the item this listener was created with.
 */
final class Podcast_1619463630_d22cef424bTrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast_1619463630_d22cef424b owner;
	final AudioItem item;
	
	Podcast_1619463630_d22cef424bTrackInfoDownloadListener(Podcast_1619463630_d22cef424b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(final DownloadResult result) { 
		// The item comes from the constructor, so each item needs its own listener instance.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadError(String html, int status) {
		// Only statuses -3 and -1 keep the html on the owner; other statuses are ignored.
		if(status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}
};
