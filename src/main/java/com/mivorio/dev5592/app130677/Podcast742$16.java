package com.mivorio.dev5592.app130677;

/**
 * Runs when track info arrives for an item: closes dialog 3, fills the owner's track fields and
 * shows dialog 2.
 */
final class Podcast742$16 implements TrackInfoCallback {
    final Podcast742 owner;
    final AudioItem item;

    Podcast742$16(Podcast742 podcast742, AudioItem audioItem) {
        owner = podcast742;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Podcast742.access$4700(owner);
        owner.trackTitle = item.title;
        // A null trackInfo gives empty strings, not nulls, for artist, album and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The shoutcast field is always cleared for an item, whatever the info holds.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast742.access$4500(owner);
        // The flag is set before showDialog(2) so the dialog sees it.
        owner.showingTrackInfo = true;
        Podcast742.access$4900(owner);
        owner.showDialog(2);
    }
}
