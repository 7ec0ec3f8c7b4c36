package com.mivorio.dev5592.app130677;

/**
 * Shows track info without downloaded details: only title and description come from the item, and
 * the other fields are blanked.
 */
final class PodcastActivityResetTask implements Runnable {
	
	final Podcast687 activity;
	final AudioItem item;

	PodcastActivityResetTask(Podcast687 act, AudioItem itm) {
		activity = act;
		item = itm;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Podcast687.resetTrackInfoViews(activity);
		Podcast687.resetTrackInfoFlags(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast687.bindTrackInfoViews(activity);
		activity.trackInfoShowing = true;
		activity.showDialog(2);
    }
}
