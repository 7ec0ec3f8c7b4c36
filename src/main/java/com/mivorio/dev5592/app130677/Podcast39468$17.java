package com.mivorio.dev5592.app130677;

/**
 * Fallback with no track info: same steps as Podcast39468$16 with a null result, except the panel
 * is hidden before the fields are set.
 */
final class Podcast39468$17 implements Runnable {
    final Podcast39468 mainActivity;
    final AudioItem selectedItem;

    Podcast39468$17(Podcast39468 p39468, AudioItem ai) {
        mainActivity = p39468;
        selectedItem = ai;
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
        mainActivity.showingTrackInfo = true;
        mainActivity.showDialog(2);
    }
}
