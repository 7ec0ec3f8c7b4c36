/*
 * Shows dialog 2 on a Podcast35812 with only the item's title and description. It removes dialog
 * 3, clears trackInfoTask and trackInfoItem, and empties trackArtist, trackAlbum, trackYear and
 * trackShoutcast so no earlier values stay, then resets the scroll before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast35812ShowTrackInfoRunnable implements Runnable {
	final Podcast35812 podcast;
	final AudioItem item;

	Podcast35812ShowTrackInfoRunnable(Podcast35812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// fall back to the item's own title and description
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// Unlike the callback path, refreshTrackInfo runs here before the fields are filled, not
		// after the views update.
		podcast.trackInfoItem = null;
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = ""; // no shoutcast info available
		podcast.trackDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
