/*
 * Connects one item's download to the owner. Completion calls showTrackInfo with the stored
 * trackItem. An error keeps partialBody in lastBadHtml only for status -3 or -1.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1628611898_ff3a1497f2TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast_1628611898_ff3a1497f2 owner;
	final AudioItem trackItem;

	Podcast_1628611898_ff3a1497f2TrackDownloadListener(Podcast_1628611898_ff3a1497f2 theOwner, AudioItem theItem) {
		owner = theOwner;
		trackItem = theItem; 
	}

	@Override
	public void onDownloadComplete(DownloadResult result) {
		// trackItem is fixed at construction and never replaced.
		owner.showTrackInfo(trackItem, result);
	}

	@Override
	public void onDownloadError(String partialBody, int statusCode) {
		// Only status codes -3 and -1 keep the partial body in owner.lastBadHtml. Other errors are
		// ignored.
		if ((statusCode == -3) || (statusCode == -1))
			owner.lastBadHtml = partialBody;
	}
}
