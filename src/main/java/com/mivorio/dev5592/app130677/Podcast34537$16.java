package com.mivorio.dev5592.app130677;

/**
 * Shows the track info dialog once track info has been retrieved.
 */
final class Podcast34537$16 implements TrackInfoCallback {
final Podcast34537 this$0;
final AudioItem val$item;

Podcast34537$16(Podcast34537 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
}

@Override
public final void onTrackInfoReceived(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.stopCheckingForTrackData();
    this$0.trackInfoTitle = val$item.title;
    // A null trackInfo blanks artist, album and year rather than keeping the values from an
    // earlier item.
    if (trackInfo != null) {
        this$0.trackInfoArtist = trackInfo.artist;
        this$0.trackInfoAlbum = trackInfo.album;
        this$0.trackInfoYear = trackInfo.year;
    }
    else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on both paths.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoText();
    this$0.showingTrackInfo = true;
    this$0.stopTrackDataListener();
    this$0.showDialog(2);
}
}
