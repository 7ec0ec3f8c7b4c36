package com.mivorio.dev5592.app130677;

final class Podcast_1610642656_a6c5441c73$16 implements TrackInfoCallback {
	final Podcast_1610642656_a6c5441c73 this$0;
	final AudioItem val$item;
	
	Podcast_1610642656_a6c5441c73$16(Podcast_1610642656_a6c5441c73 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Podcast_1610642656_a6c5441c73.access$4700(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (aTrackInfo != null) {
			this$0.trackInfoArtist = aTrackInfo.artist;
			this$0.trackInfoAlbum = aTrackInfo.album;
			this$0.trackInfoYear = aTrackInfo.year;
		}
		else {
			// Cleared, so values from a track shown earlier do not carry over when no track info
			// was returned.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast_1610642656_a6c5441c73.access$4500(this$0);
		// Set before showDialog(2) so the flag is already true when the dialog opens.
		this$0.showingTrackInfo = true;
		Podcast_1610642656_a6c5441c73.access$4900(this$0);
		this$0.showDialog(2);
	}
}
