package com.mivorio.dev5592.app130677;

final class Podcast40172$16
implements TrackInfoTask.Listener {
	final Podcast40172 outer;
	final AudioItem item;
	
	Podcast40172$16(Podcast40172 paramPodcast40172, AudioItem paramAudioItem) {
		outer = paramPodcast40172;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.infoTitle = item.title;
		outer.infoArtist = artist;
		outer.infoAlbum = album;
		outer.infoYear = year;
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
