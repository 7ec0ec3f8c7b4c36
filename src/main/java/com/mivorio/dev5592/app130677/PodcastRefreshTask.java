package com.mivorio.dev5592.app130677;

/**
 * Shows the track dialog with only the item's own title and description, leaving the other fields
 * blank.
 */
final class PodcastRefreshTask implements Runnable {
		final Podcast40151 podcast;
		final AudioItem item;
		
		PodcastRefreshTask(final Podcast40151 podcast, final AudioItem item) {			
			this.podcast = podcast;
			this.item = item;
		}
		@Override
		public final void run() {
			// Remove the dialog 
			podcast.removeDialog(3);
			
			// Clear the fields
			podcast.clearTrackInfo();
			
			// Start the refresh animation
			podcast.startRefreshAnimation();
			
			// Set the title from the passed-in AudioItem object
			podcast.trackInfoTitle = item.title;

			// Blank out other fields
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;

			// Refresh the view
			podcast.refreshTrackInfoView();

			// Show the dialog
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);									
		}
	}
