package com.mivorio.dev5592.app130677;

/**
 * Shows the track info dialog once track info has been retrieved.
 */
final class Podcast34537$16 implements TrackInfoTask.Listener {
final Podcast34537 this$0;
final AudioItem val$item;

Podcast34537$16(Podcast34537 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
}

@Override
public final void onTrackInfo(String title, String album, String artist, String year) {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // A file without a tag blanks artist, album and year rather than keeping the values from an
    // earlier item.
    this$0.trackInfoArtist = artist;
    this$0.trackInfoAlbum = album;
    this$0.trackInfoYear = year;
    // The Shoutcast field is cleared on both paths.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.trackInfoItem = null;
    this$0.showDialog(2);
}
}
