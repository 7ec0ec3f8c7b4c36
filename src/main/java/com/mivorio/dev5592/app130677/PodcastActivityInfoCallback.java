package com.mivorio.dev5592.app130677;

final class PodcastActivityInfoCallback implements TrackInfoTask.Listener {
	
	final Podcast687 activity;
	final AudioItem item;

	PodcastActivityInfoCallback(Podcast687 act, AudioItem itm) {
		activity = act;
		item = itm;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		activity.removeDialog(3);
		activity.backgroundTask = null;
		activity.infoTitle = item.title;
		// A file without a tag gives empty artist, album and year rather than keeping earlier
		// values. Title and description always come from the item.
		activity.infoArtist = artist;
		activity.infoAlbum = album;
		activity.infoYear = year;
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		// Flags are reset after binding here, but before binding in PodcastActivityResetTask.
		activity.pendingItem = null;
		activity.showDialog(2);
    }
}
