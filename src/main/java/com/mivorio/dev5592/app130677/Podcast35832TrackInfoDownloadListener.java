/*
 * Forwards a completed download for its AudioItem to the Podcast35832's showTrackInfo, passing the
 * item with the result. The error path records text only and never closes dialogs or reports
 * anything to the user.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download listener tied to a single item.
 */
final class Podcast35832TrackInfoDownloadListener implements Downloader.DownloadListener {

	final AudioItem item;
	final Podcast35832 podcast;

	Podcast35832TrackInfoDownloadListener(Podcast35832 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String result, int resultCode)
	{
		// Only result codes -3 and -1 keep the returned text in lastBadHtml. Other errors are
		// ignored.
		if(resultCode == -3 || resultCode == -1)
			podcast.lastBadHtml = result;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}
}
