package com.mivorio.dev5592.app130677;

/**
 * Called whether or not track info was found, so it must always tidy up the progress dialog.
 */
final class PodcastTrackInfoListener implements TrackInfoCallback {
		final Podcast40151 podcast;
		final AudioItem item;
		
		PodcastTrackInfoListener(final Podcast40151 podcast,
				final AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Remove the progress dialog (we get here whether or not
			// track info was found)
			podcast.removeDialog(3);
			
			// Clear the fields
			podcast.clearTrackInfo();
			
			// Set the title from the passed-in AudioItem object
			podcast.trackInfoTitle = item.title;

			// Update fields only if trackinfo exists...
			if (trackInfo != null) {
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			}
			else {
				// Empty strings rather than null, so the view shows blanks instead of stale
				// values.
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}

			// ...but always blank the Shoutcast field and set the description
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;

			// Refresh only after every field is set.
			podcast.refreshTrackInfoView();

			// Set before the dialog is shown so its creation sees the flag.
			podcast.showingTrackInfo = true;
			podcast.startRefreshAnimation();
			podcast.showDialog(2);									
		}
	}
