/*
 * Runnable that opens Radio17672's track-info dialog without lookup data: loadTask and pendingItem
 * are cleared, artist, album, year and shoutcast become empty, and the scroll offset goes back to
 * zero.
 */
package com.mivorio.dev5592.app130677;

final class Radio17672ShowTrackInfoRunnable implements Runnable
{
    final Radio17672 owner;
    final AudioItem item;

    Radio17672ShowTrackInfoRunnable(Radio17672 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info is available. It shows dialog 2 using only the item's title
        // and description.
        owner.removeDialog(3);
        owner.loadTask = null;
        // Unlike the callback path, this call runs before the track fields are set.
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Opened only after every field holds this item's values.
        owner.showDialog(2);
    }
}
