/*
 * For Podcast40172, opens dialog 2 for one item with no tag data: removes dialog 3, clears
 * trackInfoTask and trackInfoItem, takes title and description from the item and blanks the other
 * info fields.
 */
package com.mivorio.dev5592.app130677;

final class Podcast40172ShowTrackInfoRunnable
implements Runnable {
	final Podcast40172 outer;
	final AudioItem item;
	
	Podcast40172ShowTrackInfoRunnable(Podcast40172 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
