package com.mivorio.dev5592.app130677;

final class TrackInfoCallbackImpl implements TrackInfoTask.Listener {
    final Podcast16253 owner;

    final AudioItem item;

    TrackInfoCallbackImpl(Podcast16253 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 and the lookup task are cleared first. Dialog 2 opens only after the
        // fields are set.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackTitle = this.item.title;
        // Artist, album and year come from the file's tag, blank where it has none, so values
        // from an earlier track are not shown.
        this.owner.trackArtist = artist;
        this.owner.trackAlbum = album;
        this.owner.trackYear = year;
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
