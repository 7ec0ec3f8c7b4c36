package com.mivorio.dev5592.app130677;

final class Podcast_1603484167_c89ec42961$16 implements
        TrackInfoCallback {
    final Podcast_1603484167_c89ec42961 host;
    final AudioItem item;

    Podcast_1603484167_c89ec42961$16(Podcast_1603484167_c89ec42961 srcActivity, AudioItem srcItem) {

        host = srcActivity;
        item = srcItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        {
            // Dialog 3 is removed before dialog 2 is shown.
            host.removeDialog(3);
            host.hideTrackInfoProgress();
            host.trackInfoTitle = item.title;

            // A null info clears artist, album and year to empty strings, so values from an
            // earlier track are not shown.
            if (info != null) {
                host.trackInfoArtist = info.artist;
                host.trackInfoAlbum = info.album;
                host.trackInfoYear = info.year;
            } else {
                host.trackInfoArtist = "";
                host.trackInfoAlbum = "";
                host.trackInfoYear = "";
            }

            host.trackInfoShoutcast = "";
            host.trackInfoDescription = item.description;
            // Fields are set before the views are updated and the dialog is shown.
            host.updateTrackInfoViews();
            host.showingTrackInfo = true;
            host.resetTrackInfoDialog();
            host.showDialog(2);
        }
    }
}
