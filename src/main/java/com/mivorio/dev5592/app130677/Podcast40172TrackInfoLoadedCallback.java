/*
 * TrackInfoTask listener for one AudioItem of Podcast40172: closes dialog 3, clears trackInfoTask,
 * fills every info field from the tag values and the item, clears trackInfoItem and opens dialog
 * 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40172TrackInfoLoadedCallback
implements TrackInfoTask.Listener {
	final Podcast40172 outer;
	final AudioItem item;
	
	Podcast40172TrackInfoLoadedCallback(Podcast40172 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.infoTitle = item.title;
		outer.infoArtist = artist;
		outer.infoAlbum = album;
		outer.infoYear = year;
		// Always blank on this path.
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
