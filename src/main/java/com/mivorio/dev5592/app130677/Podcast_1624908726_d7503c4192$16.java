package com.mivorio.dev5592.app130677;

//
// anonymous inner classes
//

final class Podcast_1624908726_d7503c4192$16 implements TrackInfoCallback {
	final Podcast_1624908726_d7503c4192 outer;
	final AudioItem item;

	Podcast_1624908726_d7503c4192$16(Podcast_1624908726_d7503c4192 outer, AudioItem item) {
		this.outer = outer; this.item = item;
    }

	/**
	 * Closes dialog 3 and opens dialog 2 with the track details. A null info still shows the title
	 * and description, with artist, album and year left blank.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
				outer.removeDialog(3);

				outer.resetTrackInfo();
				outer.trackTitle = item.title;
				if (info != null) {
					outer.trackArtist = info.artist;
					outer.trackAlbum = info.album;
					outer.trackYear = info.year;
				} else {
					outer.trackArtist = "";
					outer.trackAlbum = "";
					outer.trackYear = "";
				}
				outer.trackShoutcast = "";
				outer.trackDescription = item.description;
                outer.applyTrackInfo();
				// Set before updateShowingState so that call sees the info as showing.
				outer.showingTrackInfo = true;
				outer.updateShowingState();
				outer.showDialog(2);
			}

}
