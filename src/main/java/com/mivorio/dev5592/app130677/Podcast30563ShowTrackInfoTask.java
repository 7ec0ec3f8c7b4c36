/*
 * Opens the owner's track info dialog for one AudioItem from the item's title and description
 * alone, after dropping the owner's pending task and item.
 */
package com.mivorio.dev5592.app130677;

final class Podcast30563ShowTrackInfoTask implements Runnable {
	final Podcast30563 owner;
	final AudioItem item;
	
	Podcast30563ShowTrackInfoTask(Podcast30563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {		
		// Shows the same dialog as Podcast30563TrackInfoCallbackImpl with only title and description, which
		// must be set before the dialog reads them.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingAudioItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A zero offset keeps a scroll position left over from an earlier track from being reused.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
