/*
 * Download callback for one audioItem. Success forwards the result with that item to
 * showTrackInfo. Failure never reaches showTrackInfo and can only change lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

final class Podcast686TrackInfoDownloadListener implements Downloader.DownloadListener 
{
	final Podcast686 podcast;
	final AudioItem audioItem;

	Podcast686TrackInfoDownloadListener(final Podcast686 podcast, final AudioItem audioItem)
	{
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result)
	{
		podcast.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onDownloadError(String url, int error) {
		
		// Only error codes -3 and -1 record the url; all other errors are ignored.
		if ((error == -3) || (error == -1)) {
			podcast.lastBadHtml = url;
		}
		
	}
	
	
}
