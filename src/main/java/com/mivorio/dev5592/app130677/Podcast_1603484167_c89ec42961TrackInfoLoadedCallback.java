/*
 * Listener that gets fetched details for one item and moves the host from dialog 3 to dialog 2. It
 * clears metadataTask and writes title and description from the item and artist, album and year
 * from the arguments. It also blanks trackInfoShoutcast and resets the scroll offset.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1603484167_c89ec42961TrackInfoLoadedCallback implements
        TrackInfoTask.Listener {
    final Podcast_1603484167_c89ec42961 host;
    final AudioItem item;

    Podcast_1603484167_c89ec42961TrackInfoLoadedCallback(Podcast_1603484167_c89ec42961 host, AudioItem item) {

        this.host = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        {
            // Dialog 3 is removed before dialog 2 is shown.
            host.removeDialog(3);
            host.metadataTask = null;
            host.trackInfoTitle = item.title;

            // A file without a tag gives empty artist, album and year, so values from an
            // earlier track are not shown.
            host.trackInfoArtist = artist;
            host.trackInfoAlbum = album;
            host.trackInfoYear = year;

            host.trackInfoShoutcast = "";
            host.trackInfoDescription = item.description;
            host.trackInfoScrollY = 0;
            host.showingTrackInfo = true;
            // Cleared only after showingTrackInfo is set, just before the dialog opens.
            host.pendingItem = null;
            host.showDialog(2);
        }
    }
}
