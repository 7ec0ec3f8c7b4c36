/*
 * Handles a finished track lookup on a Podcast35814 and one AudioItem. It clears infoTask, takes
 * title and description from the item and artist, album and year from the arguments, empties
 * shoutcast, resets the scroll, sets trackInfoShowing, and clears pendingTrack just before
 * showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast35814TrackInfoLoadedCallback
	implements TrackInfoTask.Listener
{

	Podcast35814TrackInfoLoadedCallback(Podcast35814 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		// dialog 3 is removed before dialog 2 is shown with the new fields
		podcast.removeDialog(3);
		podcast.infoTask = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.pendingTrack = null;
		podcast.showDialog(2);
	}

	final Podcast35814 podcast;
	final AudioItem item;
}
