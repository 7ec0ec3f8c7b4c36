package com.mivorio.dev5592.app130677;

final class Podcast35815ShowTrackInfoTask implements Runnable {
	
	Podcast35815ShowTrackInfoTask(Podcast35815 downloader, AudioItem item) {
		this.downloader = downloader;
		this.item = item;
	}

	@Override
	public final void run() {
		downloader.removeDialog(3);
		downloader.infoTask = null;
		// Unlike the callback, this clears the pending item right after the reset, before the title
		// and description are filled in.
		downloader.pendingItem = null;
		downloader.trackInfoTitle = item.title;
		downloader.trackInfoArtist = "";
		downloader.trackInfoAlbum = "";
		downloader.trackInfoYear = "";
		downloader.trackInfoShoutcast = "";
		downloader.trackInfoDescription = item.description;
		downloader.infoScrollY = 0;
		downloader.showingTrackInfo = true;
		downloader.showDialog(2);
	}
	
	private final Podcast35815 downloader;
	private final AudioItem item;
	
}
