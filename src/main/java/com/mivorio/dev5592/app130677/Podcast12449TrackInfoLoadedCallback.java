/*
 * Turns a TrackInfoTask result into dialog 2 for Podcast12449: dialog 3 is removed and infoTask
 * and pendingItem cleared. Artist, album and year come from the result, and title and description
 * from item, so the title argument goes unused. The Shoutcast text is blanked and the scroll reset
 * before the dialog opens.
 */
package com.mivorio.dev5592.app130677;

final class Podcast12449TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	final Podcast12449 podcast;
	final AudioItem item;
	Podcast12449TrackInfoLoadedCallback(final Podcast12449 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        podcast.removeDialog(3);
        podcast.infoTask = null;

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        podcast.trackInfoShowing = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

}
