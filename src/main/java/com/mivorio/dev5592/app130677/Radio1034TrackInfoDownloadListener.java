/*
 * Carries one item's download outcome back to the Radio1034 screen. Completion calls showTrackInfo
 * with the captured item, and a failure with code -3 or -1 keeps the url argument in lastBadHtml.
 */
package com.mivorio.dev5592.app130677;

/** Inner class */
final class Radio1034TrackInfoDownloadListener implements Downloader.DownloadListener {
  
  final Radio1034 radio;
  final AudioItem item;
  
  Radio1034TrackInfoDownloadListener(Radio1034 radio, AudioItem  item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
      // The result and the item this listener was created with are passed on unchanged.
      radio.showTrackInfo(item, result);
  }

  @Override
  public final void onDownloadError(String url, int code)
  {
      // Only codes -3 and -1 keep the message. Other codes are ignored.
      if(code == -3 || code == -1) {
	  radio.lastBadHtml = url;
      }
  }
}
