package com.mivorio.dev5592.app130677;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Podcast16253 owner;

    final AudioItem item;

    TrackInfoCallbackImpl(Podcast16253 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 and the progress indicator are cleared first. Dialog 2 opens only after the
        // views are updated.
        this.owner.removeDialog(3);
        this.owner.hideTrackInfoProgress();
        this.owner.trackTitle = this.item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (ti == null) {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        } else {
            this.owner.trackArtist = ti.artist;
            this.owner.trackAlbum = ti.album;
            this.owner.trackYear = ti.year;
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoUi();
        this.owner.showDialog(2);
    }
}
