package com.mivorio.dev5592.app130677;

final class Radio203212$16 implements TrackInfoCallback {
 Radio203212$16(Radio203212 arg1, AudioItem arg2) {
	 radio = arg1;
	 item  = arg2;
}

@Override
public void onTrackInfo(TrackInfo arg5) {
	radio.removeDialog(3);
	radio.clearCachedTrack();
	radio.trackInfoTitle = item.title;
	if (arg5 != null) {
		radio.trackInfoArtist = arg5.artist;
		radio.trackInfoAlbum = arg5.album;
		radio.trackInfoYear = arg5.year;
	}
	else {
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
	}

	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.logTrackInfo();
	radio.showingTrackInfo = true;
	radio.cacheTrack();
	// Dialog 3 is removed before dialog 2 is shown.
	radio.showDialog(2);
}


 final Radio203212 radio;
 final AudioItem item;
}
