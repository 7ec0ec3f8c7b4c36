/*
 * Runnable that removes dialog 3, clears the activity's pendingTask and pendingItem, and fills
 * trackTitle and trackDescription from the selected item. It sets artist, album, year and
 * shoutcast to empty strings.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fallback with no track info: same steps as Podcast39468TrackInfoLoadedCallback with a null result, except the panel
 * is hidden before the fields are set.
 */
final class Podcast39468ShowTrackInfoRunnable implements Runnable {
    final Podcast39468 mainActivity;
    final AudioItem selectedItem;

    Podcast39468ShowTrackInfoRunnable(Podcast39468 mainActivity, AudioItem selectedItem) {
        this.mainActivity = mainActivity;
        this.selectedItem = selectedItem;
    }

    @Override
    public final void run() {
        mainActivity.removeDialog(3);
        mainActivity.pendingTask = null;
        mainActivity.pendingItem = null;
        mainActivity.trackTitle = selectedItem.title;
        mainActivity.trackArtist = "";
        mainActivity.trackAlbum = "";
        mainActivity.trackYear = "";
        mainActivity.trackShoutcast = "";
        mainActivity.trackDescription = selectedItem.description;
        mainActivity.trackInfoScrollY = 0;
        // showingTrackInfo is set true and the scroll offset reset to 0 before showDialog(2), so
        // both already hold when dialog 2 is shown.
        mainActivity.showingTrackInfo = true;
        mainActivity.showDialog(2);
    }
}
