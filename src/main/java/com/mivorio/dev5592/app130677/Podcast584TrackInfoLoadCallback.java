package com.mivorio.dev5592.app130677;

final class Podcast584TrackInfoLoadCallback implements TrackInfoCallback {
	final Podcast584 owner;
	final AudioItem item;
	
    Podcast584TrackInfoLoadCallback(Podcast584 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown last so it
        // displays the new values.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist  = ti.artist;
            owner.trackInfoAlbum   = ti.album;
            owner.trackInfoYear    = ti.year;
        } else {
            // Empty strings rather than null, so the view shows blanks when no TrackInfo came
            // back.
            owner.trackInfoArtist  = "";
            owner.trackInfoAlbum   = "";
            owner.trackInfoYear    = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner. refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.notifyTrackInfoChanged();
        owner.showDialog(2);
    }
}
