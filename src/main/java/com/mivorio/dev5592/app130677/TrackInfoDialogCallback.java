package com.mivorio.dev5592.app130677;

final class TrackInfoDialogCallback implements TrackInfoTask.Listener {
    final Podcast688 owner;

    private final AudioItem item;

    TrackInfoDialogCallback(Podcast688 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackTitle = item.title;
        // A file without a tag leaves artist, album and year empty, so the dialog shows only the
        // title and description.
        owner.trackArtist = artist;
        owner.trackAlbum = album;
        owner.trackYear = year;
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared after every field is set, unlike Podcast688ShowTrackInfoTask, which clears it
        // first.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
