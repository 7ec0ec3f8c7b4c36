package com.mivorio.dev5592.app130677;

/**
 * Fills the activity's track info fields for one item and shows the info dialog.
 */
final class Radio1042$16 implements TrackInfoCallback
{
    final Radio1042 activity;
    final AudioItem var$item;

    Radio1042$16(Radio1042 activity, AudioItem item)
    {
        this.activity = activity;
        var$item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.removeLoadingDialog();
        activity.trackInfoTitle = var$item.title;
        // Artist, album and year come from trackInfo when present and are empty otherwise.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever was loaded.
        activity.trackInfoDescription = var$item.description;
        activity.normalizeTrackInfo();

        activity.showingTrackInfo = true;
        activity.showTrackInfoDialog();
        activity.showDialog(2);
    }
}
