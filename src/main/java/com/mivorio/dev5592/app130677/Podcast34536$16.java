package com.mivorio.dev5592.app130677;

final class Podcast34536$16 implements TrackInfoCallback {
    final Podcast34536 owner;
    final AudioItem audioItem;

    Podcast34536$16(Podcast34536 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3: progress, dialog 2: track info
        owner.removeDialog(3);
        owner.beginRefreshSpinner();
        owner.trackInfoTitle = audioItem.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.expandPlaylist();
        // trackInfoShowing is set and saved with the playback state before dialog 2 is shown.
        owner.trackInfoShowing = true;
        owner.savePlaybackState();
        owner.showDialog(2);
    }
}
