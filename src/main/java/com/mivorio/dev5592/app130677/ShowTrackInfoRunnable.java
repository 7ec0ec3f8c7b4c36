package com.mivorio.dev5592.app130677;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast16253 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(Podcast16253 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback with only title and description; the other fields are blanked.
        // Unlike TrackInfoCallbackImpl, the pending item is cleared before the fields are set.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
