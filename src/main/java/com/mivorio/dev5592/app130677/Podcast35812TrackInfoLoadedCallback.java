/*
 * Lookup callback bound to one Podcast35812 and AudioItem. It clears trackInfoTask, sets
 * trackTitle and trackDescription from the item and trackArtist, trackAlbum and trackYear from the
 * arguments, empties trackShoutcast, and clears trackInfoItem only just before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast35812TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast35812 podcast;
	final AudioItem item;

	Podcast35812TrackInfoLoadedCallback(Podcast35812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackTitle = item.title;
		podcast.trackArtist = artist;
		podcast.trackAlbum = album;
		podcast.trackYear = year;
		podcast.trackShoutcast = ""; // no shoutcast info available
		podcast.trackDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;

		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
