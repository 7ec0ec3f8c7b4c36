package com.mivorio.dev5592.app130677;

final class ShowTrackInfoTask implements Runnable {
	final Podcast30563 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Podcast30563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {		
		// Shows the same dialog as TrackInfoCallbackImpl with only title and description, which
		// must be set before updateTrackInfoText reads them.
		owner.removeDialog(3);
		owner.onTrackInfoLoadFinished();
		owner.resetTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
