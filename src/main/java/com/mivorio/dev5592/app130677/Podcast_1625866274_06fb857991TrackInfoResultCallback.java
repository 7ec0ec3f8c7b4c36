/*
 * Receives the values produced for one captured item, publishes them to the owner's track-info
 * fields and then asks for dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1625866274_06fb857991TrackInfoResultCallback implements TrackInfoTask.Listener {
    final AudioItem item;
    final Podcast_1625866274_06fb857991 outer;


    Podcast_1625866274_06fb857991TrackInfoResultCallback(Podcast_1625866274_06fb857991 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Clears the pending request and any open dialog 3 before showing the info dialog.
        this.outer.removeDialog(3);
        // Nulled right after dialog 3 goes, so the owner holds no reference to the lookup that
        // just finished.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A file without a tag blanks artist, album and year so values from an earlier track are
        // not shown; title and description always come from the item.
        this.outer.trackInfoArtist = artist;
        this.outer.trackInfoAlbum = album;
        this.outer.trackInfoYear = year;

        // Shoutcast text has no source in this callback and is set to an empty string.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Fields are filled before showDialog so the dialog opens with this track's details.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Cleared as the last state change, just before showDialog(2), so both references to this
        // request are null once the dialog is requested.
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
