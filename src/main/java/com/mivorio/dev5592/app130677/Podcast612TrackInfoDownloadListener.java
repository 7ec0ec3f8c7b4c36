/*
 * Downloader listener for one AudioItem of Podcast612: a completed download passes the item and
 * its DownloadResult to podcast.showTrackInfo, and failures with code -3 or -1 are kept in
 * podcast.lastBadHtml; no toast or dialog here.
 */
package com.mivorio.dev5592.app130677;

final class Podcast612TrackInfoDownloadListener
implements Downloader.DownloadListener 
{
    Podcast612TrackInfoDownloadListener(Podcast612 podcast, AudioItem item) {
        
        this.podcast = podcast;
        this.item = item;
    }
    
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult)
	{
		podcast.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadError(String url, int code)
	{
	   	// Other error codes are ignored and leave lastBadHtml unchanged.
	   	if(code==-3||code==-1)
	   	{
   			// Remember the url that failed with one of these error codes.
   			podcast.lastBadHtml=url;
	   	}
	}        
    
    final Podcast612 podcast;
    final AudioItem item;
}
