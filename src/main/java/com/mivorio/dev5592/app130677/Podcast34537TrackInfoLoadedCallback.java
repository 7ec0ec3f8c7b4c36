/*
 * TrackInfoTask listener for Podcast34537. It closes dialog 3, releases trackInfoTask, copies the
 * tag values into the track-info fields, and opens dialog 2. Title and description come from the
 * bound item, and the scroll offset is reset to 0.
 */
package com.mivorio.dev5592.app130677;

/**
 * Shows the track info dialog once track info has been retrieved.
 */
final class Podcast34537TrackInfoLoadedCallback implements TrackInfoTask.Listener {
final Podcast34537 owner;
final AudioItem item;

Podcast34537TrackInfoLoadedCallback(Podcast34537 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onTrackInfo(String title, String album, String artist, String year) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A file without a tag blanks artist, album and year rather than keeping the values from an
    // earlier item.
    owner.trackInfoArtist = artist;
    owner.trackInfoAlbum = album;
    owner.trackInfoYear = year;
    // The Shoutcast field is cleared on both paths.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // trackInfoItem is cleared only after every field is filled, just before showDialog(2).
    owner.trackInfoItem = null;
    owner.showDialog(2);
}
}
