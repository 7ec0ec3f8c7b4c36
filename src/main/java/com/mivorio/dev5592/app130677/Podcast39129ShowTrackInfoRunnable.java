/*
 * Runnable that closes dialog 3, drops the owner's metadataTask and pendingTrack, and shows dialog
 * 2 for the item with no looked-up tags.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills only the title and description and leaves the other info fields empty, then shows dialog 2 the
 * same way the callback does.
 */
final class Podcast39129ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast39129 owner;

    Podcast39129ShowTrackInfoRunnable(Podcast39129 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Both lookup references are cleared before any display field changes.
        owner.metadataTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    /**
     * The item whose title and description are shown; set once in the constructor.
     */
    final AudioItem item;
}
