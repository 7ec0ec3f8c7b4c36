/*
 * Opens dialog 2 for one item without looked-up data. First it removes dialog 3 and drops the
 * owner's trackInfoTask and pendingItem references. It then copies title and description from the
 * item and sets the other text fields to empty strings.
 */
package com.mivorio.dev5592.app130677;

//
// anonymous inner classes
//

final class Podcast_1624908726_d7503c4192ShowTrackInfoRunnable implements Runnable {
	final Podcast_1624908726_d7503c4192 outer;
	final AudioItem item;

	Podcast_1624908726_d7503c4192ShowTrackInfoRunnable(Podcast_1624908726_d7503c4192 outer, AudioItem item) {
		this.outer = outer; this.item = item;
    }

	/**
	 * Shows only the item's title and description, with every metadata field left blank.
	 */
	public final void run() {
				outer.removeDialog(3);

				outer.trackInfoTask = null;
                outer.pendingItem = null;
				outer.trackTitle = item.title;
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
				outer.trackShoutcast = "";
				outer.trackDescription = item.description;
                // scrollY restarts at 0 for every item shown.
                outer.scrollY = 0;
				outer.showingTrackInfo = true;
				outer.showDialog(2);
			}

}
