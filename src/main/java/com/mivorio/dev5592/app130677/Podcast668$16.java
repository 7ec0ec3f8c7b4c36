package com.mivorio.dev5592.app130677;

/**
 * Swaps dialog 3 for track-info dialog 2 once the lookup answers.
 */
final class Podcast668$16 implements TrackInfoCallback
{
	final Podcast668 podcast;
	final AudioItem item;
	
	Podcast668$16(Podcast668 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		podcast.removeDialog(3);	
		Podcast668.resetTrackInfo(podcast);
		podcast.infoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year next to the
		// item's own title and description.
		if (result != null)
		{
			podcast.infoArtist = result.artist;
			podcast.infoAlbum = result.album;
			podcast.infoYear = result.year;
		}
		else
		{
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";				
		}
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		Podcast668.refreshTrackInfoView(podcast);			
		podcast.showingTrackInfo = true;
		Podcast668.prepareTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}
}
