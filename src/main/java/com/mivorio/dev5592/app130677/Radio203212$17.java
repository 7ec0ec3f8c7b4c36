package com.mivorio.dev5592.app130677;

final class Radio203212$17 implements Runnable {
    Radio203212$17(Radio203212 arg1, AudioItem arg2) {
    	radio = arg1;
    	item = arg2;
    }

    @Override
    public void run() {
    	radio.removeDialog(3);
    	radio.trackInfoTask = null;
    	radio.trackInfoItem = null;
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }


    final Radio203212 radio;
    final AudioItem item;
}
