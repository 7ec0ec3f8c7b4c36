package com.mivorio.dev5592.app130677;

final class Podcast40150$17 implements Runnable {

	final Podcast40150 this$0;
	final AudioItem val$item;
	
	Podcast40150$17(Podcast40150 this$0, AudioItem item) { this.this$0 = this$0; val$item = item; }
	
	/**
	 * Shows the same track dialog without looked-up info: only the item's title and description,
	 * with all other fields cleared.
	 */
	@Override public final void run() {
         this$0.removeDialog(3);
         this$0.trackInfoTask = null;
         this$0.gettingTrackInfo = null;
         this$0.trackInfoTitle = val$item.title;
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
