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
			
			// Clear the finished task
			podcast.currentTask = null;
			
			// Clear the pending item
			podcast.pendingItem = null;
			
			// Set the title from the passed-in AudioItem object
			podcast.infoTitle = item.title;

			// Blank out other fields
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
			podcast.infoShoutcast = "";
			podcast.infoDescription = item.description;

			// Open the dialog at the top
			podcast.infoScrollY = 0;

			// Show the dialog
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);									
		}
	}
