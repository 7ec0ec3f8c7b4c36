/*
 * Runs on Podcast12449's no-lookup path: it closes dialog 3, clears infoTask and pendingItem,
 * takes title and description from item with artist, album, year and Shoutcast text blanked, sets
 * trackInfoShowing and only then opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast12449ShowTrackInfoRunnable implements Runnable {
	final Podcast12449 podcast;
	final AudioItem item;
    Podcast12449ShowTrackInfoRunnable(final Podcast12449 podcast, final AudioItem item) {
    	this.podcast = podcast;
    	this.item = item;
    }
	@Override
	public final void run() {
	    podcast.removeDialog(3);
	    podcast.infoTask = null;            
	    podcast.pendingItem = null;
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
}
