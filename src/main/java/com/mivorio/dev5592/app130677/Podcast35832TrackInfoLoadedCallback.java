/*
 * TrackInfoTask.Listener bound to one Podcast35832 and AudioItem. currentTask is cleared first;
 * title and description come from the item, while artist, album and year are copied from the
 * arguments as given. trackInfoItem is cleared only after every field is set, just before
 * showDialog(2).
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields and swaps dialog 3 for dialog 2.
 */
final class Podcast35832TrackInfoLoadedCallback implements TrackInfoTask.Listener {

	final AudioItem item;
	final Podcast35832 podcast;

	Podcast35832TrackInfoLoadedCallback(Podcast35832 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.trackInfoTitle = item.title;
		// A file without a tag still shows the dialog, with title and description from the item
		// and the other fields blank.
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		// The shoutcast text is always cleared.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll position is reset before showingTrackInfo is set and the dialog is shown.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
