/*
 * Success step of a lookup for Podcast685. It removes dialog 3, fills the screen's info fields for
 * the item and shows dialog 2 last, after showingTrackInfo has been set.
 */
package com.mivorio.dev5592.app130677;

final class Podcast685TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast685 podcast;
	final AudioItem item;
	Podcast685TrackInfoLoadedCallback(final Podcast685 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * A file without a tag still shows the dialog, with artist, album and year empty; title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		podcast.removeDialog(3);
		// Clearing backgroundTask here and infoItem further down marks the lookup finished. The
		// title argument is never read.
		podcast.backgroundTask = null;

		podcast.infoTitle = item.title;
		podcast.infoArtist = artist;
		podcast.infoAlbum = album;
		podcast.infoYear = year;
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		// The scroll offset restarts at 0 for the new content.
		podcast.infoScrollY = 0;

		podcast.showingTrackInfo = true;
		podcast.infoItem = null;
		podcast.showDialog(2);
	}

}
