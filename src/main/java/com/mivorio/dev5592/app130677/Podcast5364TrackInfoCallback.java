package com.mivorio.dev5592.app130677;

final class Podcast5364TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;

    final Podcast5364 podcast;

    Podcast5364TrackInfoCallback(Podcast5364 podcast5364, AudioItem audioItem) {
        this.podcast = podcast5364;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearPendingTrackInfo();
        this.podcast.infoTitle = this.item.title;
        // A null result leaves artist, album and year blank. Title and location always come from
        // the item.
        if (trackInfo != null) {
            this.podcast.infoArtist = trackInfo.artist;
            this.podcast.infoAlbum = trackInfo.album;
            this.podcast.infoYear = trackInfo.year;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        }
        this.podcast.infoComment = "";
        this.podcast.infoLocation = this.item.location;
        this.podcast.refreshTrackInfo();
        // The fields are filled before refresh and showDialog so the dialog opens with this
        // track's values.
        this.podcast.showingTrackInfo = true;
        this.podcast.resetTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
