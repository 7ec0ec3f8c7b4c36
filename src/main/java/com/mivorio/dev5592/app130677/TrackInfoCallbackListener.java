package com.mivorio.dev5592.app130677;

final class TrackInfoCallbackListener implements TrackInfoTask.Listener
{
    final Podcast34602 owner;
    final AudioItem item;

    TrackInfoCallbackListener(Podcast34602 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Clears the old state before filling it, so no field from a previous track survives. A file
     * without a tag leaves artist, album and year blank.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        // The track info opens scrolled to the top.
        owner.trackInfoScrollY = 0;

        // The display is updated before the flag is set and dialog 2 is shown, so the dialog opens
        // with the new values.
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
