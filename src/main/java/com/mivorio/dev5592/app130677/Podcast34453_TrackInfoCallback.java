package com.mivorio.dev5592.app130677;

final class Podcast34453_TrackInfoCallback implements TrackInfoTask.Listener {
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    this.activity.removeDialog(3);
    this.activity.trackInfoLoader = null;
    this.activity.trackTitle = item.title;
    // A file without a tag gives empty strings for artist, album and year rather than null, so
    // the view never shows stale values.
    this.activity.trackArtist = artist;
    this.activity.trackAlbum = album;
    this.activity.trackYear = year;
    this.activity.trackShoutcast = "";
    String str1 = item.description;
    this.activity.trackDescription = str1;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The pending item is cleared only after all fields are set, then dialog 2 is shown.
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
  
  final AudioItem item;
  
  final Podcast34453 activity;
  
  Podcast34453_TrackInfoCallback(Podcast34453 outer, AudioItem paramAudioItem) {
    this.activity = outer;
    this.item = paramAudioItem;
  }
}
