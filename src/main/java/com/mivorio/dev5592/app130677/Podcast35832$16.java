package com.mivorio.dev5592.app130677;

/**
 * Fills the track info fields and swaps dialog 3 for dialog 2.
 */
final class Podcast35832$16 implements TrackInfoCallback {

	final AudioItem item;
	final Podcast35832 podcast;

	Podcast35832$16(Podcast35832 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		podcast.artEndDownloadMsg();
		podcast.trackInfoTitle = item.title;
		// A null trackinfo still shows the dialog, with title and description from the item and
		// the other fields blank.
		if(trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoDetails = trackinfo.details;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoDetails = "";
		}
		// Notes are always cleared.
		podcast.trackInfoNotes = "";
		podcast.trackInfoDescription = item.description;
		// The text is updated before showingTrackInfo is set and the dialog is shown.
		podcast.updateTrackInfoText();
		podcast.showingTrackInfo = true;
		podcast.loadTrackInfoArtwork();
		podcast.showDialog(2);
	}
}
