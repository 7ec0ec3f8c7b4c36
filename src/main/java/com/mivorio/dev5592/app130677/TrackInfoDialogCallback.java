package com.mivorio.dev5592.app130677;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Podcast688 owner;

    private final AudioItem item;

    TrackInfoDialogCallback(Podcast688 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Podcast688.resetTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null trackInfo leaves artist, album and year empty, so the dialog shows only the title
        // and description.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast688.refreshTrackViews(owner);
        owner.showingTrackInfo = true;
        // Runs after every field is set, unlike ShowTrackInfoTask, which prepares the dialog
        // first.
        Podcast688.prepareInfoDialog(owner);
        owner.showDialog(2);
    }
}
