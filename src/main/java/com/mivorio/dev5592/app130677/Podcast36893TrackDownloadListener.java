/*
 * Listener for one AudioItem on a Podcast36893. A completed download goes with the track to
 * showTrackInfo. In the error switch, -3 falls through to -1 and both store the page in
 * lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Hands download results back to the owning screen for one track.
 */
final class Podcast36893TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast36893 owner;

	final AudioItem track;

	Podcast36893TrackDownloadListener(Podcast36893 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onDownloadError(String html, int code) {
		switch (code) {
		// Only these two codes keep the returned page; all others are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		owner.showTrackInfo(track, downloadResult);
	}

}
