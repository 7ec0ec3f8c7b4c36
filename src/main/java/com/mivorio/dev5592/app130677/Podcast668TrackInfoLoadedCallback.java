/*
 * Success branch of a track-info lookup. It fills the screen's info fields for one item and then
 * swaps dialog 3 for dialog 2, so the dialog is built from values already in place.
 */
package com.mivorio.dev5592.app130677;

/**
 * Swaps dialog 3 for track-info dialog 2 once the lookup answers.
 */
final class Podcast668TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
	final Podcast668 podcast;
	final AudioItem item;
	
	Podcast668TrackInfoLoadedCallback(Podcast668 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		podcast.removeDialog(3);	
		// Clearing pendingTask here and pendingItem further down marks the lookup as finished.
		podcast.pendingTask = null;
		// The title argument is never read; the heading always comes from the item.
		podcast.infoTitle = item.title;
		// A file without a tag still opens the dialog, with empty artist, album and year next to the
		// item's own title and description.
		podcast.infoArtist = artist;
		podcast.infoAlbum = album;
		podcast.infoYear = year;
		// The shoutcast field is blanked on every call, whatever the lookup returned.
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		// The saved scroll offset goes back to 0 for the new content.
		podcast.infoScrollY = 0;			
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}
