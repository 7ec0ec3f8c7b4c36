/*
 * Replaces dialog 3 with dialog 2 on a Podcast35814 using only the item's title and description.
 * It clears infoTask and pendingTrack, empties the other track fields, resets the scroll and sets
 * trackInfoShowing before showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast35814ShowTrackInfoRunnable
	implements Runnable
{

	Podcast35814ShowTrackInfoRunnable(Podcast35814 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// same steps as the track info callback but with no track info, so artist, album and year
		// are always cleared
		podcast.removeDialog(3);
		podcast.infoTask = null;
		podcast.pendingTrack = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}

	final Podcast35814 podcast;
	final AudioItem item;
}
