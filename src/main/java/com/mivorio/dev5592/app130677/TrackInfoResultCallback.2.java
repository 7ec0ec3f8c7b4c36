package com.mivorio.dev5592.app130677;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast_1625866274_06fb857991 outer;


    TrackInfoResultCallback(Podcast_1625866274_06fb857991 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Clears the pending request and any open dialog 3 before showing the info dialog.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        // Null info blanks artist, album and year so values from an earlier track are not shown;
        // title and description always come from the item.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Fields are filled and updateTrackInfo called before showDialog so the dialog opens with
        // this track's details.
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.resetAudioInfoDialog();
        this.outer.showDialog(2);
    }
}
