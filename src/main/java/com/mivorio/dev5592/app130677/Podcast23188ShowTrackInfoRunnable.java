/*
 * Runnable that shows dialog 2 on Podcast23188 using only the title and description of an
 * AudioItem. Artist, album, year and Shoutcast are set to empty strings.
 */
package com.mivorio.dev5592.app130677;

// Shows the track info dialog without fetched track info
final class Podcast23188ShowTrackInfoRunnable implements Runnable {

	final Podcast23188 outer;
	final AudioItem audioItem;

	Podcast23188ShowTrackInfoRunnable(Podcast23188 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        // backgroundTask and trackInfoItem are cleared right after dialog 3 is removed, which ends
        // the pending request before the fields are filled.
        outer.backgroundTask = null;
        outer.trackInfoItem = null;
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = audioItem.description;
        // Every display starts at the top of the text.
        outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
       	// All fields are set before dialog 2 is shown so that it displays them.
       	outer.showDialog(2);
	}
}
