package com.mivorio.dev5592.app130677;

final class TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast30070 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast30070 podcast, AudioItem item) {
       owner = podcast;
       this.item = item;
    }

    @Override public final void onTrackInfo(String title, String album, String artist, String year) {
        owner.removeDialog(3);
        owner.backgroundTask = null;
        owner.infoTitle = item.title;
        // A file without a tag gives empty strings for artist, album and year rather than null, as
        // in Podcast30070ShowTrackInfoRunnable.
        owner.infoArtist = artist;
        owner.infoAlbum = album;
        owner.infoYear = year;
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        // showingTrackInfo is set only after every field has been filled.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
