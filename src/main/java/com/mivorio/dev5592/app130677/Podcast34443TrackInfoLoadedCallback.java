/*
 * Callback for a finished track-info lookup on Podcast34443. It clears the pending task, stores
 * the reported artist, album and year with the item's title and description, then opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast34443TrackInfoLoadedCallback implements TrackInfoTask.Listener {

    final Podcast34443 owner;
    final AudioItem     item;

    Podcast34443TrackInfoLoadedCallback(Podcast34443 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Title and description always come from the item. Without track info, artist, album and
        // year fall back to empty strings.
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // trackInfoItem is cleared last, after showingTrackInfo is set, so the owner holds no
        // pending item once dialog 2 opens.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
