/*
 * Receives a TrackInfoTask's tag values for one item and moves Podcast34533 from dialog 3 to
 * dialog 2. Artist, album and year come from the callback, and title and description from the
 * bound AudioItem. The Shoutcast field is always blanked and pendingItem cleared.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34533TrackInfoLoadedCallback implements TrackInfoTask.Listener {

	private final Podcast34533 outer;
	private final AudioItem item;

	Podcast34533TrackInfoLoadedCallback(Podcast34533 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * A file without a tag blanks artist, album and year, so nothing from a previously shown track
	 * remains. Fields are set before the scroll reset, and dialog 2 is shown last so it opens
	 * with current values.
	 */
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		this.outer.removeDialog(3);
		// Releases the finished task, so currentTask no longer refers to it.
		this.outer.currentTask = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = artist;
		this.outer.trackInfoAlbum = album;
		this.outer.trackInfoYear = year;
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingItem = null;
		this.outer.showDialog(2);
	}
}
