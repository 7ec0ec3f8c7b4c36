/*
 * Listener given to a TrackInfoTask for one AudioItem of Podcast39979; when the tag data arrives
 * it replaces every track info field on the owner and switches from the
 * DIALOG_ID_GETTING_TRACK_INFO dialog to DIALOG_ID_TRACK_INFO.
 */
package com.mivorio.dev5592.app130677;

final class Podcast39979TrackInfoLoadedCallback
implements TrackInfoTask.Listener {
    final Podcast39979 owner;
    final AudioItem item;

    Podcast39979TrackInfoLoadedCallback(Podcast39979 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Artist, album and year come from the tag, blank where it has none. Title and
     * description always come from the item. The Shoutcast field is always cleared before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        this.owner.removeDialog(Podcast39979.DIALOG_ID_GETTING_TRACK_INFO);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Parameters come in the order title, album, artist, year; match them by name, not
        // position, when changing these assignments.
        this.owner.trackInfoArtist = artist;
        this.owner.trackInfoAlbum = album;
        this.owner.trackInfoYear = year;
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(Podcast39979.DIALOG_ID_TRACK_INFO);
    }
}
