/*
 * Receives the result of a TrackInfoTask for one AudioItem on Podcast39468, copies it into the
 * activity's track info fields and opens dialog 2. The activity and item are fixed at
 * construction, so one instance serves one lookup.
 */
package com.mivorio.dev5592.app130677;

final class Podcast39468TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast39468 mainActivity;
    final AudioItem selectedItem;

    Podcast39468TrackInfoLoadedCallback(Podcast39468 mainActivity, AudioItem selectedItem) {
        this.mainActivity = mainActivity;
        this.selectedItem = selectedItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // removeDialog discards dialog 3 instead of only hiding it, so a later showDialog(3)
        // builds it afresh.
        mainActivity.removeDialog(3);
        mainActivity.pendingTask = null;
        mainActivity.trackTitle = selectedItem.title;
        // A file without a tag still opens dialog 2, with artist, album and year left blank.
        mainActivity.trackArtist = artist;
        mainActivity.trackAlbum = album;
        mainActivity.trackYear = year;
        // The shoutcast text is always cleared, and the title and description always come from the
        // selected item.
        mainActivity.trackShoutcast = "";
        mainActivity.trackDescription = selectedItem.description;
        mainActivity.trackInfoScrollY = 0;
        mainActivity.showingTrackInfo = true;
        mainActivity.pendingItem = null;
        mainActivity.showDialog(2);
    }
}
