package com.mivorio.dev5592.app130677;

final class Podcast34453_TrackInfoCallback implements TrackInfoTask.Listener {
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    this.activity.removeDialog(Podcast34453.DIALOG_GETTING_TRACK_INFO);
    this.activity.trackInfoLoader = null;
    this.activity.trackTitle = item.title;
    // A file without a tag gives empty strings for artist, album and year rather than null, so
    // the view never shows stale values.
    this.activity.trackArtist = artist;
    this.activity.trackAlbum = album;
    this.activity.trackYear = year;
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The pending item is cleared only after all fields are set, then dialog 2 is shown.
    this.activity.pendingItem = null;
    this.activity.showDialog(Podcast34453.DIALOG_TRACK_INFO);
  }
  
  final AudioItem item;
  
  final Podcast34453 activity;
  
  Podcast34453_TrackInfoCallback(Podcast34453 outer, AudioItem item) {
    this.activity = outer;
    this.item = item;
  }
}
