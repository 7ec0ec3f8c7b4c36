/*
 * Shows a Podcast3269's track info dialog from the AudioItem alone, blanking artist, album, year
 * and stream fields after clearing the pending task and item.
 */
package com.mivorio.dev5592.app130677;

// ===== INNER/ANONYMOUS CLASS =====

final class Podcast3269ShowTrackInfoRunnable implements Runnable { 
	Podcast3269ShowTrackInfoRunnable(Podcast3269 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	final Podcast3269 podcast;
	final AudioItem item;

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Resets the scroll so the new text opens at the top.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
