/*
 * Runnable that loads Podcast34505's track-info fields from the item's title and description
 * alone, then opens dialog 2. Before that, it removes dialog 3 and clears currentTask and
 * pendingAudioItem.
 */
package com.mivorio.dev5592.app130677;

/**
 * Opens the track dialog with only title and description. The other fields are cleared so nothing
 * from an earlier track remains.
 */
final class Podcast34505ShowTrackInfoRunnable implements Runnable {
	final Podcast34505 podcast;
	final AudioItem item;
	
	Podcast34505ShowTrackInfoRunnable(Podcast34505 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingAudioItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Reset to 0 so the new text starts at the top instead of at the offset left by the
		// previous track.
		podcast.trackInfoScrollY = 0;
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);

	}
}
