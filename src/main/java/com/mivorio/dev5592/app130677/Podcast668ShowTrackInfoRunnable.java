/*
 * Runnable for Podcast668 that removes dialog 3, clears pendingTask and pendingItem, blanks
 * artist, album, year and Shoutcast text, and opens dialog 2 once the owner's info fields are set.
 */
package com.mivorio.dev5592.app130677;

/**
 * Opens dialog 2 with only the item's title and description.
 */
final class Podcast668ShowTrackInfoRunnable implements Runnable
{
	final Podcast668 podcast;
	final AudioItem item;
	
	Podcast668ShowTrackInfoRunnable(Podcast668 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);	
		podcast.pendingTask = null;
		// Unlike the callback path, this prepares the dialog before the fields are filled.
		podcast.pendingItem = null;
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		// Reset so a scroll offset from an earlier item is not reused.
		podcast.infoScrollY = 0;			
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
