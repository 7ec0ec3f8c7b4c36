/*
 * Ties a download to a Radio1058 and the item it was started for; success goes to showTrackInfo,
 * and failure can only change lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Radio1058TrackInfoDownloadListener
	implements Downloader.DownloadListener
{
	/**
	 * Download callback for one audio item, bound to its owning screen.
	 */
	Radio1058TrackInfoDownloadListener(Radio1058 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		// Uses the item captured at construction, not anything taken from the result.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int errCode)
	{
		// Only error codes -3 and -1 keep the returned html. All other codes are ignored.
		if((errCode == -3) || (errCode == -1))
			owner.lastBadHtml = html;
	}
	
	final Radio1058 owner;
	final AudioItem item;
}
