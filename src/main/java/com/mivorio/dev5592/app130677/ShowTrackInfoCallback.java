/*
 * Receives the tag details a TrackInfoTask found for one AudioItem and copies them into the outer
 * object's track-info fields, together with the item's own title and description. It then clears
 * the pending task and item and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class ShowTrackInfoCallback implements TrackInfoTask.Listener {

    ShowTrackInfoCallback(Podcast_1582147004_98960d5b9b outer,
                          AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        // The title comes from the item; the tag title passed in is not used.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = artist;
        outer.trackInfoAlbum = album;
        outer.trackInfoYear = year;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Resets the scroll position so the new info is shown from the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }

    private final AudioItem item;

    private final Podcast_1582147004_98960d5b9b outer;
}
