package com.mivorio.dev5592.app130677;

final class Radio1041$17 implements Runnable {
  final Radio1041 this$0;
  final AudioItem val$item;
  
  Radio1041$17(Radio1041 radio1041, AudioItem audioItem) {
    this$0 = radio1041;
    val$item = audioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    // Unlike Radio1041$16, this prepares the dialog before the fields are filled and the views are
    // updated.
    this$0.pendingTrackInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    // Artist, album and year are always blank here, as in the null branch of Radio1041$16.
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
