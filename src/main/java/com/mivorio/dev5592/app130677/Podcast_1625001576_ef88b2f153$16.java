package com.mivorio.dev5592.app130677;

final class Podcast_1625001576_ef88b2f153$16 implements TrackInfoCallback
{

    Podcast_1625001576_ef88b2f153$16(Podcast_1625001576_ef88b2f153 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null result leaves artist, album and year
     * blank. The views are updated before showingTrackInfo is set and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo result)
    {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Podcast_1625001576_ef88b2f153 owner;
    final AudioItem item;
}
