/*
 * Download callback bound to one audio item. A finished download goes, with that item, to the
 * screen's showTrackInfo. An error never reaches showTrackInfo and only records the returned text
 * in lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Forwards completed downloads to the podcast screen and keeps the returned html for two error
 * codes.
 */
final class Podcast668TrackInfoDownloadListener implements Downloader.DownloadListener
{
	final Podcast668 podcast;
	final AudioItem item;
	
	Podcast668TrackInfoDownloadListener(Podcast668 podcast, AudioItem item)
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
	public final void onDownloadError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the html. Every other error is ignored here.
		if (errorCode == -3
		|| errorCode == -1)
		{
			podcast.lastBadHtml = html;
		}
	}
}
