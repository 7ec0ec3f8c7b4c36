/*
 * TrackInfoTask listener for one AudioItem of Podcast599: on a result it clears pendingTask and
 * pendingItem, rewrites the track info fields and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast599TrackInfoHandler implements TrackInfoTask.Listener {
	final Podcast599 podcast;
	final AudioItem item;
	
	Podcast599TrackInfoHandler(final Podcast599 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
		// Dialog 3 is removed first, so it is never left showing under dialog 2.
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.trackInfoTitle = item.title;
		// A file without a tag still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		podcast.trackInfoArtist = artist;
		podcast.trackInfoAlbum = album;
		podcast.trackInfoYear = year;
		// Always blank here; this path never supplies Shoutcast text.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// This owner's scroll offset is infoScrollY; reset so the new item starts from 0.
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}
