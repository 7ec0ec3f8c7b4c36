package com.mivorio.dev5592.app130677;

/**
 * Hands download results back to the owning screen for one track.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast36893 owner;

	final AudioItem track;

	TrackDownloadListener(Podcast36893 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResponse(String webPageIn, int postRequestId) {
		switch (postRequestId) {
		// Only these two request ids keep the returned page; all others are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = webPageIn;
			break;
		}
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		owner.onTrackDownloaded(track, downloadResult);
	}

}
