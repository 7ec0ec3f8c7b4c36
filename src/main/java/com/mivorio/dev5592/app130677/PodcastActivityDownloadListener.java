/*
 * Passes a downloader's outcome for one audio item to the Podcast687 activity: a finished result
 * goes to populateTrackInfo, and for error codes -3 or -1 the message is stored in lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class PodcastActivityDownloadListener implements Downloader.DownloadListener {
	
	final Podcast687 activity;
	final AudioItem item;
	
	PodcastActivityDownloadListener(Podcast687 act, AudioItem itm) {
		activity = act;
		item = itm;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// hand the result to the activity
		Podcast687.populateTrackInfo(activity, item, result);
	}

	@Override
	public final void onDownloadError(String message, int errorCode) {
		// update error message
		if (errorCode == -3 || errorCode == -1) {
			// Other error codes leave lastBadHtml unchanged.
			activity.lastBadHtml = message;
		}
    }

}
