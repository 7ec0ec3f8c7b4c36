package com.mivorio.dev5592.app130677;

final class Radio1041$16 implements TrackInfoTask.Listener {
  final Radio1041 this$0;
  final AudioItem val$item;
  
  Radio1041$16(Radio1041 radio1041, AudioItem audioItem) {
    this$0 = radio1041;
    val$item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // A file without a tag gives empty strings, so values from an earlier track do not remain.
    this$0.trackInfoArtist = artist;
    this$0.trackInfoAlbum = album;
    this$0.trackInfoYear = year;
    this$0.trackInfoShoutcast = "";
    // Title and description always come from the item, never from the tag.
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackInfoItem = null;
    this$0.showDialog(2);
  }
}
