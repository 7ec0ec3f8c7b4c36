package com.mivorio.dev5592.app130677;

final class Podcast40172$16
implements TrackInfoCallback {
	final Podcast40172 outer;
	final AudioItem item;
	
	Podcast40172$16(Podcast40172 paramPodcast40172, AudioItem paramAudioItem) {
		outer = paramPodcast40172;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.saveScrollPosition();
		outer.showDialog(2);
	}
}
