/*
 * Delivers one item's track values to the owner. onTrackInfo removes dialog 3, nulls trackInfoTask
 * and stores artist, album and year as passed, with title and description from the item. It then
 * blanks shoutcast text, resets scroll, marks info as showing and clears gettingTrackInfo before
 * showDialog(2).
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1625001576_ef88b2f153TrackInfoLoadedCallback implements TrackInfoTask.Listener
{

    Podcast_1625001576_ef88b2f153TrackInfoLoadedCallback(Podcast_1625001576_ef88b2f153 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null result leaves artist, album and year
     * blank. The views are updated before showingTrackInfo is set and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared after the field writes here but before them in the ShowTrackInfoRunnable; both
        // paths null it before showDialog(2).
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }

    final Podcast_1625001576_ef88b2f153 owner;
    final AudioItem item;
}
