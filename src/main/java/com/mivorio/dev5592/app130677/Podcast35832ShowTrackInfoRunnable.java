/*
 * Shows dialog 2 on a Podcast35832 from the AudioItem alone. Dialog 3 is removed and currentTask
 * cleared first; title and description come from the item, the scroll returns to 0 and
 * showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Same result as the TrackInfoCallback path, without track info.
 */
final class Podcast35832ShowTrackInfoRunnable
implements Runnable {

	final AudioItem item;
	final Podcast35832 podcast;

	Podcast35832ShowTrackInfoRunnable(Podcast35832 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;
		// The pending item is cleared here, before the fields are set.
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast text are always blank on this path.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
