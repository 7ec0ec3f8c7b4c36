package com.mivorio.dev5592.app130677;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast30070 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast30070 podcast, AudioItem item) {
       owner = podcast;
       this.item = item;
    }

    /**
     * Fills the track fields from the item alone, leaving artist, album, genre and comment empty,
     * then shows dialog 2.
     */
    @Override public final void run() {
        owner.removeDialog(3);
        owner.stopProgressBar();
        owner.stopListeningForSDCards();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.checkDownloadSpaceInDirectory();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
