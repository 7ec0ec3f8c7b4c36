/*
 * Passes a download's outcome for one item to its owner. Completion calls showTrackInfo with the
 * stored item and the result, and a failure with code -3 or -1 stores the first argument in
 * lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast33024TrackInfoDownloadListener implements Downloader.DownloadListener
{
	final Podcast33024 owner;
	final AudioItem item;
	
	Podcast33024TrackInfoDownloadListener(Podcast33024 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	/**
	 * Only codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onDownloadError(String url, int reasonForFailure)
	{
		//remember the failing source for these error codes
		if (reasonForFailure == -3
				|| reasonForFailure == -1)
		{
			owner.lastBadHtml = url;
		}
	}
}
