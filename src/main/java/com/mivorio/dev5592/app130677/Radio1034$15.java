package com.mivorio.dev5592.app130677;

/** Inner class */
final class Radio1034$15 implements Downloader.DownloadListener {
  
  final /* synthetic */ Radio1034 radio;
  final /* synthetic */ AudioItem val$item;
  
  Radio1034$15(Radio1034 radio, AudioItem  audioitem) {
    this.radio = radio;
    val$item = audioitem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadresult)
  {
      // The result and the item this listener was created with are passed on unchanged.
      radio.showTrackInfo(val$item, downloadresult);
  }

  @Override
  public final void onDownloadError(String s, int i)
  {
      // Only codes -3 and -1 keep the message. Other codes are ignored.
      if(i == -3 || i == -1) {
	  radio.lastBadHtml = s;
      }
  }
}
