/*
 * Completes a track-info lookup for one captured item by writing the values passed to onTrackInfo
 * into the owner's fields, then opening dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1619463630_d22cef424bTrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast_1619463630_d22cef424b owner;
	final AudioItem item;
	
	Podcast_1619463630_d22cef424bTrackInfoLoadedCallback(Podcast_1619463630_d22cef424b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) { 
		// Dialog 3 is removed first. Dialog 2 is shown only after every field is filled in.
		owner.removeDialog(3);
		// Nulled so the owner no longer holds the task whose result is being applied.
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = artist;
    	owner.trackInfoAlbum = album;
    	owner.trackInfoYear = year;
    	// Shoutcast text is emptied on every call, since this path supplies no value for it.
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	owner.pendingItem = null;
    	owner.showDialog(2);
    }
};
