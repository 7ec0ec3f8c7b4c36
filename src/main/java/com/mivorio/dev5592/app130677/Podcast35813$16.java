package com.mivorio.dev5592.app130677;

final class Podcast35813$16 implements TrackInfoCallback {
    final Podcast35813 owner;
    final AudioItem item;

    Podcast35813$16(Podcast35813 podcast17, AudioItem audioitem) {
        owner = podcast17;
        item = audioitem;
    }

    /**
     * Closes dialog 3, fills the owner's track fields and shows dialog 2. A null trackinfo leaves
     * artist, album and year empty rather than null. Controls stay disabled while the fields
     * change.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.disableTrackInfoControls();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.styleTrackInfoAlbumArt();
        owner.showingTrackInfo = true;
        owner.enableTrackInfoControls();
        owner.showDialog(2);
    }
}
