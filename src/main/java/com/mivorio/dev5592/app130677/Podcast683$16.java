package com.mivorio.dev5592.app130677;

final class Podcast683$16 implements TrackInfoCallback {

    final Podcast683 podcast;
    
    final AudioItem item;

    Podcast683$16(Podcast683 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfoState();
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Title and description always come from the item, not from trackInfo; the shoutcast field
        // is always cleared.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
