/*
 * Listener that turns fetched tag values for one AudioItem into the fields Podcast14260 reads for
 * dialog 2, and then shows that dialog. The title always comes from the item, never from the title
 * argument.
 */
package com.mivorio.dev5592.app130677;

final class Podcast14260TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	
	Podcast14260TrackInfoLoadedCallback(final Podcast14260 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		// Clearing pendingTask here and pendingAudioItem below marks the lookup as finished.
		podcast.pendingTask = null;
		
		podcast.trackInfoTitle = item.title;
		// Without a tag, artist, album and year are blank, so the dialog shows only the
		// item's title and description.
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
    	// Every newly shown item starts scrolled to the top, and the Shoutcast field above is
    	// always emptied.
    	podcast.trackInfoScrollY = 0;
    	
    	podcast.trackInfoShowing = true;
    	
   		podcast.pendingAudioItem = null;
		podcast.showDialog(2);
	}

	final Podcast14260 podcast;
	final AudioItem item;
}
