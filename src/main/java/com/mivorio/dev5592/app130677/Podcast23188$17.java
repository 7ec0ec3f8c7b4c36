package com.mivorio.dev5592.app130677;

// Shows the track info dialog without fetched track info
final class Podcast23188$17 implements Runnable {

	final Podcast23188 outer;
	final AudioItem audioItem;

	Podcast23188$17(Podcast23188 this$0, AudioItem audioitem) {
        outer = this$0;
        audioItem = audioitem;
    }
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        Podcast23188.access$4700(outer);
        Podcast23188.access$4900(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Podcast23188.access$4500(outer);
		outer.showingTrackInfo = true;
       	// All fields are set before dialog 2 is shown so that it displays them.
       	outer.showDialog(2);
	}
}
