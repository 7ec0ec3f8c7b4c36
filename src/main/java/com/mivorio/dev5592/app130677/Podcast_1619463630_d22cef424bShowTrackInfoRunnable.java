/*
 * Builds the track-info state for one item without looked-up values. It closes dialog 3, clears
 * the owner's currentTask and pendingItem, fills title and description from the item, blanks the
 * rest, resets scrolling and requests dialog 2.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows the item's title and description with every other track field blank.
 */
final class Podcast_1619463630_d22cef424bShowTrackInfoRunnable implements Runnable {
	final Podcast_1619463630_d22cef424b owner;
	final AudioItem item;
	
	Podcast_1619463630_d22cef424bShowTrackInfoRunnable(Podcast_1619463630_d22cef424b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() { 
		owner.removeDialog(3);
		owner.currentTask = null;
		// Unlike Podcast_1619463630_d22cef424bTrackInfoLoadedCallback, pendingItem is cleared here before the fields are filled in.
		owner.pendingItem = null;
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	// Reset to 0 so a scroll offset left by an earlier item is not reused for this one.
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
};
