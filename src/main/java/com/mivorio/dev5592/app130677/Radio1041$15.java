package com.mivorio.dev5592.app130677;

/**
 * Listener bound to one AudioItem. Finished downloads go to showTrackInfo on the enclosing
 * Radio1041.
 */
final class Radio1041$15 implements Downloader.DownloadListener {
  final Radio1041 this$0;
  final AudioItem val$item;
  
  Radio1041$15(Radio1041 radio1041, AudioItem audioItem) {
    this$0 = radio1041;
    val$item = audioItem;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result) {
    // Passes the item captured at construction, not one derived from the result.
    this$0.showTrackInfo(val$item, result);
  }
  
  @Override
  public final void onDownloadError(String string, int n) {
    // only these two codes keep the response text
    if (n== -3 || n== -1)
      this$0.lastBadHtml = string;
  }
}
