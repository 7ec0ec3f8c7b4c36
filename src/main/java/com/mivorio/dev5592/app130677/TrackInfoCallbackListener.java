package com.mivorio.dev5592.app130677;

final class TrackInfoCallbackListener implements TrackInfoCallback
{
    final Podcast34602 owner;
    final AudioItem item;

    TrackInfoCallbackListener(Podcast34602 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Clears the old state before filling it, so no field from a previous track survives. A null
     * trackInfo leaves artist, album and year blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        // Update the track info display.
        owner.updateTrackInfoDisplay();

        // The display is updated before the flag is set and dialog 2 is shown, so the dialog opens
        // with the new values.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
