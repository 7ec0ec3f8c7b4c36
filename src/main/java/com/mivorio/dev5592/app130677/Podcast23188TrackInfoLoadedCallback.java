/*
 * TrackInfoTask listener for Podcast23188 that turns fetched tag values for one AudioItem into the
 * info fields that dialog 2 reads. The title argument is ignored: the item's own title is shown,
 * and its description is used unchanged.
 */
package com.mivorio.dev5592.app130677;

// Receives the fetched track info and shows the track info dialog
final class Podcast23188TrackInfoLoadedCallback implements TrackInfoTask.Listener {
	
	final Podcast23188 outer;
	final AudioItem audioItem;

	Podcast23188TrackInfoLoadedCallback(Podcast23188 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

	/**
	 * Clears dialog 3, fills the track info fields, then shows dialog 2, which reads those fields.
	 */
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Single callback with the fetched tag, blank where the file has none
        outer.removeDialog(3);
        // Clearing backgroundTask marks the lookup as finished before any info field changes.
        outer.backgroundTask = null;
        outer.infoTitle = audioItem.title;
        outer.infoArtist = artist;
        outer.infoAlbum = album;
        outer.infoYear = year;
        // Always blank here, whether or not info was fetched.
        outer.infoShoutcast = "";
        outer.infoDescription = audioItem.description;
        
        // Every display starts at the top of the text, so a scroll position from an earlier item
        // is not kept.
        outer.infoScrollY = 0;
       	// Set before trackInfoItem is cleared, unlike the Runnable variant, which sets it after.
       	outer.showingTrackInfo = true;
       	outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
