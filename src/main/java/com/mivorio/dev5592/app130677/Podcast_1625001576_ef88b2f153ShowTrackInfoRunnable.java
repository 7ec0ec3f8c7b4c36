/*
 * Shows track info for an item from its own title and description. Dialog 3 is removed and
 * trackInfoTask and gettingTrackInfo are nulled. Artist, album, year and shoutcast are blanked,
 * scroll resets to 0, and dialog 2 is requested last.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1625001576_ef88b2f153ShowTrackInfoRunnable
    implements Runnable
{

    Podcast_1625001576_ef88b2f153ShowTrackInfoRunnable(Podcast_1625001576_ef88b2f153 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with every other field blank.
        // prepareTrackInfoDialog runs here before those fields are assigned.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    /**
     * Declared after the methods but assigned in the constructor, so both are set before run can
     * be called.
     */
    final Podcast_1625001576_ef88b2f153 owner;
    final AudioItem item;
}
