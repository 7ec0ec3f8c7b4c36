package com.mivorio.dev5592.app130677;

final class Radio1041$16 implements TrackInfoCallback {
  final Radio1041 this$0;
  final AudioItem val$item;
  
  Radio1041$16(Radio1041 radio1041, AudioItem audioItem) {
    this$0 = radio1041;
    val$item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Radio1041.resetTrackInfo(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null trackInfo still shows the dialog, with artist, album and year blanked so that values
    // from an earlier track do not remain.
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
    this$0.trackInfoShoutcast = "";
    // Title and description always come from the item, never from trackInfo.
    this$0.trackInfoDescription = val$item.description;
    Radio1041.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Radio1041.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
