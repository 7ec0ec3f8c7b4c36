package com.mivorio.dev5592.app130677;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Podcast9893 podcast;
    final AudioItem item;

    TrackInfoLoadCallback(final Podcast9893 pc, AudioItem ai) {
        podcast = pc;
        item = ai;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are assigned before
        // updateTrackInfoFields so that it sees them.
        podcast.removeDialog(3);
        Podcast9893.resetTrackInfoState(podcast);
        podcast.trackTitle = item.title;
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        }
        else {
            // Without track info, these fields are blanked so values from an earlier track are not
            // shown.
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast9893.updateTrackInfoFields(podcast);
        podcast.trackInfoShowing = true;
        Podcast9893.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
