package com.mivorio.dev5592.app130677;

final class Podcast39468$16 implements TrackInfoCallback {
    final Podcast39468 mainActivity;
    final AudioItem selectedItem;

    Podcast39468$16(Podcast39468 p39468, AudioItem ai) {
        mainActivity = p39468;
        selectedItem = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        mainActivity.removeDialog(3);
        Podcast39468.resetTrackInfoState(mainActivity);
        mainActivity.trackTitle = selectedItem.title;
        // A null result still opens dialog 2, with artist, album and year left blank.
        if (ti != null) {
            mainActivity.trackArtist = ti.artist;
            mainActivity.trackAlbum = ti.album;
            mainActivity.trackYear = ti.year;
        } else {
            mainActivity.trackArtist = "";
            mainActivity.trackAlbum = "";
            mainActivity.trackYear = "";
        }
        // The shoutcast text is always cleared, and the title and description always come from the
        // selected item.
        mainActivity.trackShoutcast = "";
        mainActivity.trackDescription = selectedItem.description;
        Podcast39468.refreshTrackInfoViews(mainActivity);
        mainActivity.showingTrackInfo = true;
        Podcast39468.hideTrackInfoPanel(mainActivity);
        mainActivity.showDialog(2);
    }
}
