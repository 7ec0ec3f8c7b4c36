/*
 * Completion listener for a TrackInfoTask on a Podcast35813, holding the AudioItem that was looked
 * up. Title and description are the item's own; artist, album and year come from the callback.
 * pendingTask is cleared at the start and pendingAudioItem at the end, with shoutcast emptied and
 * scroll reset in between.
 */
package com.mivorio.dev5592.app130677;

final class Podcast35813TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast35813 owner;
    final AudioItem item;

    Podcast35813TrackInfoLoadedCallback(Podcast35813 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills the owner's track fields and shows dialog 2. A file without a tag
     * leaves artist, album and year empty rather than null.
     */
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingAudioItem = null;
        owner.showDialog(2);
    }
}
