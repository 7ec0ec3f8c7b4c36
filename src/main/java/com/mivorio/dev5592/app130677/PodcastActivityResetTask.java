/*
 * Closes dialog 3 and opens dialog 2, showing the item's title and description with blank artist,
 * album, year and shoutcast fields, and clears the pending item and background task.
 */
package com.mivorio.dev5592.app130677;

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
		activity.backgroundTask = null;
		activity.pendingItem = null;
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
}
