package com.mivorio.dev5592.app130677;

final class Podcast35815DownloadListener implements Downloader.DownloadListener {

	Podcast35815DownloadListener(Podcast35815 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		podcast.showTrackInfo(item, downloadResult);		
	}
	
	@Override
	public final void onDownloadError(String html, int errorCode) {
		// Only error codes -3 and -1 store the returned HTML on the podcast; all other codes
		// are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			podcast.lastBadHtml = html;
		}
	}

	private final Podcast35815 podcast;
	private final AudioItem item;
	
}
