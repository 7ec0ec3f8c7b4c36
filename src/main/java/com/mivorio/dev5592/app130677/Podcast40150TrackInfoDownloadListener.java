/*
 * Download callbacks for one AudioItem on Podcast40150: success passes the item and its
 * DownloadResult to owner.showTrackInfo, while errors only record the message for two specific
 * statuses and show nothing.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40150TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Podcast40150 owner;
	final AudioItem item;
	
	Podcast40150TrackInfoDownloadListener(Podcast40150 owner, AudioItem item)
	{
		this.owner = owner; this.item = item;
	}

	@Override public final void onDownloadComplete(final DownloadResult result) {
        owner.showTrackInfo(item, result);
	}
	
	@Override public final void onDownloadError(final String message, final int status) {
		// Only statuses -3 and -1 store the message in lastBadHtml. Other failures are ignored
		// here.
		if (status == -3 || status == -1) {
            owner.lastBadHtml = message;
		}
	}
}
