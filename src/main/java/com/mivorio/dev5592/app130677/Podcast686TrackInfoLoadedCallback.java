/*
 * Success step of a lookup for Podcast686. It removes dialog 3, fills the trackInfo fields for
 * audioItem, sets trackInfoShowing and only then shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast686TrackInfoLoadedCallback implements TrackInfoTask.Listener
{
	final Podcast686 podcast;
	final AudioItem audioItem;

	Podcast686TrackInfoLoadedCallback(final Podcast686 podcast, final AudioItem audioItem)
	{
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		podcast.removeDialog(3);
		// Clearing currentTask here and pendingTrackItem further down marks the lookup finished.
		// The title argument is never read.
		podcast.currentTask = null;
		podcast.trackInfoTitle = audioItem.title;
		
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from audioItem.
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		// Shoutcast is blanked on every call, and the scroll offset restarts at 0.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.pendingTrackItem = null;
		podcast.showDialog(2);
		
	}
}
