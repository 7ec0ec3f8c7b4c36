package com.mivorio.dev5592.app130677;

final class Podcast685$15 implements Downloader.DownloadListener {
	final Podcast685 podcast;
	final AudioItem item;
	Podcast685$15(final Podcast685 p, final AudioItem i)
	{
		podcast = p;
		item = i;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String details, final int where) {
		// Only these two codes keep the details in lastBadHtml; other errors are ignored.
		if (where == -3 || where == -1) {
			podcast.lastBadHtml = details;
		}
	}
}
