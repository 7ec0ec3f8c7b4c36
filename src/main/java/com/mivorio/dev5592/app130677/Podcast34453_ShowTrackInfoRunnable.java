package com.mivorio.dev5592.app130677;

final class Podcast34453_ShowTrackInfoRunnable implements Runnable {
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoLoader = null;
    this.activity.pendingItem = null;
    // Used when no track info is available. Only title and description come from the item, and
    // every other field is empty.
    this.activity.trackTitle = item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    String str = item.description;
    this.activity.trackDescription = str;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
  
  final AudioItem item;
  
  final Podcast34453 activity;
  
  Podcast34453_ShowTrackInfoRunnable(Podcast34453 outer, AudioItem paramAudioItem) {
    this.activity = outer;
    this.item = paramAudioItem;
  }
}
