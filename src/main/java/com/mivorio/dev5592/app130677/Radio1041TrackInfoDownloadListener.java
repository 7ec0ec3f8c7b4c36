/*
 * Reports one item's download back to Radio1041. Completion goes to showTrackInfo with the
 * captured item, and a failure with code -3 or -1 leaves the url argument in lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/**
 * Listener bound to one AudioItem. Finished downloads go to showTrackInfo on the enclosing
 * Radio1041.
 */
final class Radio1041TrackInfoDownloadListener implements Downloader.DownloadListener {
  final Radio1041 owner;
  final AudioItem item;
  
  Radio1041TrackInfoDownloadListener(Radio1041 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result) {
    // Passes the item captured at construction, not one derived from the result.
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onDownloadError(String url, int code) {
    // only these two codes keep the response text
    if (code== -3 || code== -1)
      owner.lastBadHtml = url;
  }
}
