package com.mivorio.dev5592.app130677;

/**
 * Shows the track info dialog using only the audio item's own title and description.
 */
final class Podcast34537$17 implements Runnable {
final Podcast34537 this$0;
final AudioItem val$item;

Podcast34537$17(Podcast34537 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
}

@Override
public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoItem = null;
    // Artist, album, year and Shoutcast are blanked so nothing from an earlier item remains. Only
    // the title and description come from the item.
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
}
}
