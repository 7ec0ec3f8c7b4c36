package com.mivorio.dev5592.app130677;

final class Podcast_1610642656_a6c5441c73$16 implements TrackInfoTask.Listener {
	final Podcast_1610642656_a6c5441c73 this$0;
	final AudioItem val$item;
	
	Podcast_1610642656_a6c5441c73$16(Podcast_1610642656_a6c5441c73 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.infoTitle = val$item.title;
		// A file without a tag gives empty strings, so values from a track shown earlier do not
		// carry over.
		this$0.infoArtist = artist;
		this$0.infoAlbum = album;
		this$0.trackInfoYear = year;
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.infoScrollY = 0;
		// Set before showDialog(2) so the flag is already true when the dialog opens.
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
