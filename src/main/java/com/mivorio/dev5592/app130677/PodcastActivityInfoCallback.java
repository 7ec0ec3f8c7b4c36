package com.mivorio.dev5592.app130677;

final class PodcastActivityInfoCallback implements TrackInfoCallback {
	
	final Podcast687 activity;
	final AudioItem item;

	PodcastActivityInfoCallback(Podcast687 act, AudioItem itm) {
		activity = act;
		item = itm;
	}

	@Override
	public final void onInfoReceived(TrackInfo info) {
		activity.removeDialog(3);
		Podcast687.resetTrackInfoViews(activity);
		activity.trackInfoTitle = item.title;
		// Null info blanks artist, album and year rather than keeping earlier values. Title and
		// description always come from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast687.bindTrackInfoViews(activity);
		activity.trackInfoShowing = true;
		// Flags are reset after binding here, but before binding in PodcastActivityResetTask.
		Podcast687.resetTrackInfoFlags(activity);
		activity.showDialog(2);
    }
}
