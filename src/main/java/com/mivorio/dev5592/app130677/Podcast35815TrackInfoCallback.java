package com.mivorio.dev5592.app130677;

final class Podcast35815TrackInfoCallback implements TrackInfoTask.Listener {
	
	Podcast35815TrackInfoCallback(Podcast35815 downloader, AudioItem item) {
		this.downloader = downloader;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		downloader.removeDialog(3);
		downloader.infoTask = null;
		downloader.trackInfoTitle = item.title;
		downloader.trackInfoArtist = artist;
		downloader.trackInfoAlbum = album;
		downloader.trackInfoYear = year;
		downloader.trackInfoShoutcast = "";
		downloader.trackInfoDescription = item.description;
		downloader.infoScrollY = 0;
		downloader.showingTrackInfo = true;
		downloader.pendingItem = null;
		downloader.showDialog(2);
	}
	
	private final Podcast35815 downloader;
	private final AudioItem item;
	
}
