/*
 * Turns a TrackInfoTask result for one item into dialog 2: artist, album and year come from the
 * task, while title and description come from item, so the title argument is unused. The
 * listener's parameters put album before artist, and the assignments follow the names, not the
 * order. trackInfoTask and gettingTrackInfoItem are cleared so no finished task or item stays
 * referenced.
 */
package com.mivorio.dev5592.app130677;

final class Podcast12000TrackInfoLoadedCallback
    implements TrackInfoTask.Listener
{

    final AudioItem item;
    final Podcast12000 owner;

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed first. A file without a tag still opens the dialog, with artist,
        // album and year blank.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        // Always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        // Every field is filled before showDialog(2), so the dialog gets this item's values.
        owner.showDialog(2);
    }

    Podcast12000TrackInfoLoadedCallback(Podcast12000 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
