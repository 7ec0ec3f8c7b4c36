package com.mivorio.dev5592.app130677;

final class Podcast12449$16 implements TrackInfoCallback {
	final Podcast12449 podcast;
	final AudioItem item;
	Podcast12449$16(final Podcast12449 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast12449.access$4700(podcast);

        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast12449.access$4500(podcast);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        podcast.trackInfoShowing = true;
        Podcast12449.access$4900(podcast);
        podcast.showDialog(2);
    }

}
