package com.mivorio.dev5592.app130677;

final class Podcast685$16 implements TrackInfoCallback {
	final Podcast685 podcast;
	final AudioItem item;
	Podcast685$16(final Podcast685 p, final AudioItem i) {
		podcast = p;
		item = i;
	}

	/**
	 * A null info still shows the dialog, with artist, album and year empty; title and description
	 * always come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		podcast.removeDialog(3);
		Podcast685.hideRefreshProgress(podcast);

		podcast.trackTitle = item.title;
		if (info != null) {
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast685.updateTrackInfoView(podcast);

		podcast.showingTrackInfo = true;
		Podcast685.resetTrackInfoState(podcast);
		podcast.showDialog(2);
	}

}
