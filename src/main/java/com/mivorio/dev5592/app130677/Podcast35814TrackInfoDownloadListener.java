/*
 * Download listener bound to one Podcast35814 and AudioItem. A completed result goes with the item
 * to showTrackInfo; an error only may store its text, and never closes a dialog or changes the
 * track fields.
 */
package com.mivorio.dev5592.app130677;

final class Podcast35814TrackInfoDownloadListener implements Downloader.DownloadListener
{

	Podcast35814TrackInfoDownloadListener(Podcast35814 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int result)
	{
		// only results -3 and -1 keep the html on the podcast; all other codes are dropped
		if (result == -3 || result == -1)
		{
			podcast.lastBadHtml = html;
			return;
		} else
		{
			return;
		}
	}

	final Podcast35814 podcast;
	final AudioItem item;
}
