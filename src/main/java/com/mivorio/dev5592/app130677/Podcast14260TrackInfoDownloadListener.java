/*
 * Download callback tied to one Podcast14260 and one AudioItem. A finished download goes to
 * podcast.showTrackInfo together with that item. An error can at most update lastBadHtml, and it
 * removes no dialog and shows no toast.
 */
package com.mivorio.dev5592.app130677;

final class Podcast14260TrackInfoDownloadListener implements com.mivorio.dev5592.app130677.Downloader.DownloadListener {
	
	Podcast14260TrackInfoDownloadListener(final Podcast14260 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		// Passes the result back to podcast together with the item this listener was created for.
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String html, final int responseCode) {
		// keep the response for the codes -3 and -1
		if ((responseCode == -3) || (responseCode == -1)) {
			// Other codes leave lastBadHtml as it was, so it keeps the most recent -3 or -1
			// response.
			podcast.lastBadHtml = html;
		}
	}

	/**
	 * Both references are set once in the constructor, so each listener reports for exactly one
	 * item request.
	 */
	final Podcast14260 podcast;
	final AudioItem item;
}
