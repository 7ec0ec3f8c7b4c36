package com.mivorio.dev5592.app130677;

/**
 * Same result as the TrackInfoCallback path, without track info.
 */
final class Podcast35832$17
implements Runnable {

	final AudioItem item;
	final Podcast35832 podcast;

	Podcast35832$17(Podcast35832 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.artEndDownloadMsg();
		// Artwork loading starts here, before the fields are set.
		podcast.loadTrackInfoArtwork();
		podcast.trackInfoTitle = item.title;
		// Artist, album, details and notes are always blank on this path.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoDetails = "";
		podcast.trackInfoNotes = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoText();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
