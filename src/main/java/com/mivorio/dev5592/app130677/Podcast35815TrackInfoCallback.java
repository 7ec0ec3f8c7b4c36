package com.mivorio.dev5592.app130677;

final class Podcast35815TrackInfoCallback implements TrackInfoCallback {
	
	Podcast35815TrackInfoCallback(Podcast35815 downloader, AudioItem item) {
		this.downloader = downloader;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		downloader.removeDialog(3);
		downloader.resetTrackInfo();
		downloader.trackInfoTitle = item.title;
		if (trackInfo != null) {
			downloader.trackInfoArtist = trackInfo.artist;
			downloader.trackInfoAlbum = trackInfo.album;
			downloader.trackInfoYear = trackInfo.year;
		} else {
			downloader.trackInfoArtist = "";
			downloader.trackInfoAlbum = "";
			downloader.trackInfoYear = "";
		}
		downloader.trackInfoShoutcast = "";
		downloader.trackInfoDescription = item.description;
		downloader.refreshTrackInfoViews();
		downloader.showingTrackInfo = true;
		downloader.notifyTrackInfoChanged();
		downloader.showDialog(2);
	}
	
	private final Podcast35815 downloader;
	private final AudioItem item;
	
}
