package com.mivorio.dev5592.app130677;

final class Podcast40172$17
implements Runnable {
	final Podcast40172 outer;
	final AudioItem item;
	
	Podcast40172$17(Podcast40172 paramPodcast40172, AudioItem paramAudioItem) {
		outer = paramPodcast40172;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.saveScrollPosition();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
