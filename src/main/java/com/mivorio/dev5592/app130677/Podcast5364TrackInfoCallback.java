package com.mivorio.dev5592.app130677;

final class Podcast5364TrackInfoCallback implements TrackInfoTask.Listener {

    final AudioItem item;

    final Podcast5364 podcast;

    Podcast5364TrackInfoCallback(Podcast5364 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        this.podcast.removeDialog(3);
        this.podcast.backgroundTask = null;
        this.podcast.infoTitle = this.item.title;
        // A file without a tag leaves artist, album and year blank. Title and description always
        // come from the item.
        this.podcast.infoArtist = artist;
        this.podcast.infoAlbum = album;
        this.podcast.infoYear = year;
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;
        this.podcast.infoScrollY = 0;
        // The fields are filled before showDialog so the dialog opens with this track's values.
        this.podcast.showingTrackInfo = true;
        this.podcast.infoItem = null;
        this.podcast.showDialog(2);
    }
}
