/*
 * Finishes a track-info lookup for one captured item. onTrackInfo closes dialog 3 and drops the
 * trackInfoTask reference. It copies artist, album and year as given and title and description
 * from the item, then clears pendingItem and requests dialog 2.
 */
package com.mivorio.dev5592.app130677;

//
// anonymous inner classes
//

final class Podcast_1624908726_d7503c4192TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast_1624908726_d7503c4192 outer;
	final AudioItem item;

	Podcast_1624908726_d7503c4192TrackInfoLoadedCallback(Podcast_1624908726_d7503c4192 outer, AudioItem item) {
		this.outer = outer; this.item = item;
    }

	/**
	 * Closes dialog 3 and opens dialog 2 with the track details. A null info still shows the title
	 * and description, with artist, album and year left blank.
	 */
	@Override public final void onTrackInfo(String title, String album, String artist, String year) {
				outer.removeDialog(3);

				outer.trackInfoTask = null;
				outer.trackTitle = item.title;
				outer.trackArtist = artist;
				outer.trackAlbum = album;
				outer.trackYear = year;
				// trackShoutcast is blanked because this callback has no value for it.
				outer.trackShoutcast = "";
				outer.trackDescription = item.description;
                // Reset for each item so an earlier scroll position is not carried over.
                outer.scrollY = 0;
				// Set before updateShowingState so that call sees the info as showing.
				outer.showingTrackInfo = true;
				outer.pendingItem = null;
				outer.showDialog(2);
			}

}
