/*
 * Sends the outcome of a download for one item back to the owner. A finished result goes to
 * showTrackInfo, and some failures keep their HTML on the owner.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener object handles what happens after the task is done.
 */
final class Podcast32843TrackInfoDownloadListener implements Downloader.DownloadListener
{
	final Podcast32843 outer;
	final AudioItem item;

	Podcast32843TrackInfoDownloadListener(Podcast32843 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		// The item given at construction tells the owner which entry the result belongs to.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int code)
	{
		// Only message ids -3 and -1 store the HTML on the outer object; all other ids are
		// ignored.
		if (code == -3 || code == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
