/*
 * Downloader listener for one AudioItem of Podcast40172: a completed download is passed with its
 * item to outer.onTrackInfoLoaded, while errors only ever touch outer.lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40172TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast40172 outer;
	final AudioItem item;
	
	Podcast40172TrackInfoDownloadListener(Podcast40172 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		outer.onTrackInfoLoaded(this.item, result);
	}
	
	@Override
	public final void onDownloadError(String url, int code) {
		// Only error codes -3 and -1 keep the returned text as lastBadHtml. Other errors are
		// ignored.
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = url;
	}
}
