package com.mivorio.dev5592.app130677;

/**
 * Shows the item's title and description with every other track field blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Podcast_1619463630_d22cef424b owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast_1619463630_d22cef424b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() { 
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike ShowTrackInfoCallback, updateTrackInfo runs here before the fields are filled in.
		owner.updateTrackInfo();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.initTrackInfoFields();
    	owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
};
