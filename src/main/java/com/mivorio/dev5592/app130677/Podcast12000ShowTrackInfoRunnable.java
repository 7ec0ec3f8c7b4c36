/*
 * Runs when track info is shown without a lookup: it closes dialog 3, clears owner's pending task
 * and item, fills owner's track-info fields from item, and opens dialog 2. Every field is set
 * before showDialog(2), so dialog 2 opens only after owner holds this item's values.
 */
package com.mivorio.dev5592.app130677;

final class Podcast12000ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Podcast12000 owner;

    @Override
    public final void run()
    {
        // The same display as the track-info callback, without a lookup result. Only title and
        // description come from the item, and every other field is blanked.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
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

    Podcast12000ShowTrackInfoRunnable(Podcast12000 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
