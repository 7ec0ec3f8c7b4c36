/*
 * Shows dialog 2 on Podcast18358 for an item without fetched tag values. Dialog 3 is removed,
 * currentTask and pendingItem are cleared, and artist, album, year and Shoutcast are set to empty
 * strings. Title and description come from the item.
 */
package com.mivorio.dev5592.app130677;

final class Podcast18358ShowTrackInfoRunnable implements Runnable {
	  final Podcast18358 podcast;
	  final AudioItem item;
	  Podcast18358ShowTrackInfoRunnable(Podcast18358 podcast, AudioItem item) {
	    this.podcast = podcast;
	    this.item = item;
	  }
	  @Override
	  public final void run() {
	    podcast.removeDialog(3);

	    podcast.currentTask = null;

	    podcast.pendingItem = null;

	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist = "";
	    podcast.trackInfoAlbum = "";
	    podcast.trackInfoYear = "";
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;

	    // The scroll resets to the top, and showingTrackInfo is set before showDialog(2).
	    podcast.trackInfoScrollY = 0;
	    podcast.showingTrackInfo = true;
	    podcast.showDialog(2);
	  }   
	}
