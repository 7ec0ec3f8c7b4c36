/*
 * Opens dialog 2 for an item with no tag data. Dialog 3 is removed, and currentTask and
 * pendingTrackItem are cleared. Title and description come from audioItem, while artist, album,
 * year and shoutcast are set to empty strings.
 */
package com.mivorio.dev5592.app130677;

final class Podcast686ShowTrackInfoRunnable implements Runnable
{
	final Podcast686 podcast;
	final AudioItem audioItem;

	Podcast686ShowTrackInfoRunnable(final Podcast686 podcast, final AudioItem audioItem)
	{
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Same result as the null-trackInfo path of Podcast686TrackInfoLoadedCallback, but resetTrackInfoDialog runs
		// before the fields are filled, not after.
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		// The scroll offset returns to 0, and trackInfoShowing is set before showDialog(2) is
		// called.
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
		
	}
}
