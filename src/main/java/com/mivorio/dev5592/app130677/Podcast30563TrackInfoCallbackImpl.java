/*
 * Receives the tag fields read for one AudioItem and shows them in the owner's track info dialog;
 * title and description always come from the item.
 */
package com.mivorio.dev5592.app130677;

final class Podcast30563TrackInfoCallbackImpl implements TrackInfoTask.Listener {
	final Podcast30563 owner;
	final AudioItem item;
	
	Podcast30563TrackInfoCallbackImpl(Podcast30563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Dialog 3 is removed before dialog 2 is shown. A file without a tag still shows the dialog,
		// with artist, album and year left blank.
		owner.removeDialog(3);
		owner.pendingTask = null;
		
		// The title argument from the lookup is ignored, so the dialog shows the item's own title
		// even when the tag has another.
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		// All fields must be set before the dialog reads them.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// By the time dialog 2 opens, both pendingTask and pendingAudioItem are null.
		owner.pendingAudioItem = null;			
		owner.showDialog(2);
	}
	
}
