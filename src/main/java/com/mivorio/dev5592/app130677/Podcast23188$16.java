package com.mivorio.dev5592.app130677;

// Receives the fetched track info and shows the track info dialog
final class Podcast23188$16 implements TrackInfoCallback {
	
	final Podcast23188 outer;
	final AudioItem audioItem;

	Podcast23188$16(Podcast23188 this$0, AudioItem audioitem) {
        outer = this$0;
        audioItem = audioitem;
    }

	/**
	 * Clears dialog 3, fills the track info fields, then shows dialog 2, which reads those fields.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Single callback with either null or fetched track info
        outer.removeDialog(3);
        Podcast23188.access$4700(outer);
        outer.trackInfoTitle = audioItem.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            // Blank values keep an earlier item's artist, album and year from showing for this
            // one.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here, whether or not info was fetched.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        
        Podcast23188.access$4500(outer);
       	// Set before access$4900 runs, unlike the Runnable variant, which sets it after.
       	outer.showingTrackInfo = true;
       	Podcast23188.access$4900(outer);
		outer.showDialog(2);
	}
}
