package com.mivorio.dev5592.app130677;

final class Podcast34453_TrackInfoCallback implements TrackInfoCallback {
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.stopRefreshProgress();
    this.activity.trackTitle = item.title;
    // Without track info, artist, album and year become empty strings rather than null, so the
    // view never shows stale values.
    if (trackInfo != null) {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    } else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    } 
    this.activity.trackShoutcast = "";
    String str1 = item.description;
    this.activity.trackDescription = str1;
    this.activity.showTrackInfoPanel();
    this.activity.showingTrackInfo = true;
    // The view is refreshed only after all fields are set, then dialog 2 is shown.
    this.activity.refreshTrackInfoView();
    this.activity.showDialog(2);
  }
  
  final AudioItem item;
  
  final Podcast34453 activity;
  
  Podcast34453_TrackInfoCallback(Podcast34453 outer, AudioItem paramAudioItem) {
    this.activity = outer;
    this.item = paramAudioItem;
  }
}
