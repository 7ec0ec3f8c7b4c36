package com.mivorio.dev5592.app130677;

final class TrackInfoLoadCallback implements TrackInfoTask.Listener {

	final Podcast12001 podcast;
	final AudioItem item;

	TrackInfoLoadCallback(final Podcast12001 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and drops the finished task before filling fields. A file without a tag
	 * gives empty artist, album and year, so values from an earlier track are not shown. The
	 * scroll position is reset before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
		final Podcast12001 podcast0 = this.podcast;
		podcast0.removeDialog(3);
		podcast0.trackInfoTask = null;
		podcast0.trackInfoTitle = this.item.title;
		podcast0.trackInfoArtist = artist;
		podcast0.trackInfoAlbum = album;
		podcast0.trackInfoYear = year;
		podcast0.trackInfoShoutcast = "";
		podcast0.trackInfoDescription = this.item.description;
		podcast0.trackInfoScrollY = 0;
		podcast0.showingTrackInfo = true;
		podcast0.trackInfoItem = null;
		podcast0.showDialog(2);
	}
}
