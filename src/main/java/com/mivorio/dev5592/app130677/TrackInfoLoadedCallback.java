package com.mivorio.dev5592.app130677;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast30070 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast30070 podcast, AudioItem item) {
       owner = podcast;
       this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopProgressBar();
        owner.trackTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null, as in
        // ShowTrackInfoRunnable.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.checkDownloadSpaceInDirectory();
        // trackInfoReady is set only after every field has been filled.
        owner.trackInfoReady = true;
        owner.stopListeningForSDCards();
        owner.showDialog(2);
    }
}
