package com.mivorio.dev5592.app130677;

/**
 * Called whether or not track info was found, so it must always tidy up the progress dialog.
 */
final class PodcastTrackInfoListener implements TrackInfoTask.Listener {
		final Podcast40151 podcast;
		final AudioItem item;
		
		PodcastTrackInfoListener(final Podcast40151 podcast,
				final AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
			// Remove the progress dialog (we get here whether or not
			// track info was found)
			podcast.removeDialog(3);
			
			// Clear the finished task
			podcast.currentTask = null;
			
			// Set the title from the passed-in AudioItem object
			podcast.infoTitle = item.title;

			// Fields from the tag; a file without one gives empty strings rather than null, so
			// the view shows blanks instead of stale values...
			podcast.infoArtist = artist;
			podcast.infoAlbum = album;
			podcast.infoYear = year;

			// ...but always blank the Shoutcast field and set the description
			podcast.infoShoutcast = "";
			podcast.infoDescription = item.description;

			// The dialog opens at the top, after every field is set.
			podcast.infoScrollY = 0;

			// Set before the dialog is shown so its creation sees the flag.
			podcast.showingTrackInfo = true;
			podcast.pendingItem = null;
			podcast.showDialog(2);									
		}
	}
