/*
 * Takes the tag fields read for one AudioItem on a Podcast30564 owner, writes them into the
 * owner's track state and then opens the info dialog.
 */
package com.mivorio.dev5592.app130677;

/**
 * Blank artist, album and year where the tag has none, so values from the previous track do not show.
 * Dialog 3 is removed before dialog 2 is shown.
 */
final class Podcast30564TrackInfoLoadCallback implements TrackInfoTask.Listener {
	private final Podcast30564 owner;
	private final AudioItem item;

	Podcast30564TrackInfoLoadCallback(Podcast30564 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		owner.removeDialog(3);
		owner.infoTask = null;
		// The title argument is not used; the item's own title is shown.
		owner.trackTitle = item.title;
		owner.trackArtist = artist;
		owner.trackAlbum = album;
		owner.trackYear = year;
		// The listener receives only title, album, artist and year, so the stream status field is
		// cleared.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
