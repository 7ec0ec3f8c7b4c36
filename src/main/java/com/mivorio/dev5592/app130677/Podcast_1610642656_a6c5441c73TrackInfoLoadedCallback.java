/*
 * Listener that gets fetched details for one item and writes them onto the owner: title and
 * description come from the item, and artist, album and year come from the arguments, with
 * trackInfoShoutcast blanked. trackInfoTask is cleared first, and trackInfoItem only right before
 * dialog 2 opens.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1610642656_a6c5441c73TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast_1610642656_a6c5441c73 owner;
	final AudioItem item;
	
	Podcast_1610642656_a6c5441c73TrackInfoLoadedCallback(Podcast_1610642656_a6c5441c73 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.infoTitle = item.title;
		// A file without a tag gives empty strings, so values from a track shown earlier do not
		// carry over.
		owner.infoArtist = artist;
		owner.infoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;
		// Set before showDialog(2) so the flag is already true when the dialog opens.
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
