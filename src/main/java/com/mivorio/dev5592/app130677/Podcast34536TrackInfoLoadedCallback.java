/*
 * TrackInfoTask listener for Podcast34536 that turns a finished lookup into the track-info dialog.
 * It closes dialog 3, releases currentTask, fills the trackInfo fields from the callback and the
 * bound item, resets the scroll, and then shows dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34536TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast34536 owner;
    final AudioItem audioItem;

    Podcast34536TrackInfoLoadedCallback(Podcast34536 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3: progress, dialog 2: track info
        owner.removeDialog(3);
        owner.currentTask = null;
        // The title shown is the item's own title, not the title argument of the callback.
        owner.trackInfoTitle = audioItem.title;
        // Artist, album and year come from the file's tag, blank where it has none, so values
        // from an earlier track are not shown.
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        // trackInfoShowing is set and the pending item cleared before dialog 2 is shown.
        owner.trackInfoShowing = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
