/*
 * Keeps the owner and AudioItem of one download from its start to its callback, so the owner gets
 * each result paired with the item it was requested for.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards a download result to the owner's track info display.
 */
final class Podcast30563TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast30563 owner;
	final AudioItem item;
	
	Podcast30563TrackInfoDownloadListener(Podcast30563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String description, int exitCode) {
		// Only exit codes -3 and -1 keep the description in owner.lastBadHtml; every other code is
		// ignored.
		switch (exitCode) {
			case -3:
			case -1:
				owner.lastBadHtml = description;
				break;
		}
	}
}
