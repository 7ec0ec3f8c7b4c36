/*
 * Runnable that, for Podcast40150, drops dialog 3 and the lookup state in trackInfoTask and
 * gettingTrackInfo, then fills the track info fields from the AudioItem alone and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40150ShowTrackInfoRunnable implements Runnable {

	final Podcast40150 owner;
	final AudioItem item;
	
	Podcast40150ShowTrackInfoRunnable(Podcast40150 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	/**
	 * Shows the same track dialog without looked-up info: only the item's title and description,
	 * with all other fields cleared.
	 */
	@Override public final void run() {
         owner.removeDialog(3);
         owner.trackInfoTask = null;
         owner.gettingTrackInfo = null;
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         // Reset so a scroll position kept from an earlier item is not reused.
         owner.trackInfoScrollY = 0;
         owner.showingTrackInfo = true;
         owner.showDialog(2);
      }
}
