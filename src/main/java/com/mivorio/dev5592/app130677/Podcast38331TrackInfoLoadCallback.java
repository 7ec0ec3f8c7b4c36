/*
 * Lookup callback bound to one Podcast38331 and AudioItem. trackInfoTask is cleared first;
 * trackTitle and trackDescription come from the item and the other text fields from the arguments,
 * with trackShoutcast emptied. trackInfoItem is cleared only after showingTrackInfo is set.
 */
package com.mivorio.dev5592.app130677;

final class Podcast38331TrackInfoLoadCallback implements TrackInfoTask.Listener {
	final Podcast38331 podcast;
	final AudioItem item;
	Podcast38331TrackInfoLoadCallback(Podcast38331 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackTitle = item.title;
		// A file without a tag leaves artist, album and year blank, so values from a previous
		// track do not remain.
		podcast.trackArtist = artist;
		podcast.trackAlbum = album;
		podcast.trackYear = year;
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		// Every field is set before the dialog is shown, so it displays this track.
		podcast.showDialog(2);
	}
}
