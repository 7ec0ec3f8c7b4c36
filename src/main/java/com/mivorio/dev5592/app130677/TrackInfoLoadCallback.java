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
		final Podcast12001 activity = this.podcast;
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
