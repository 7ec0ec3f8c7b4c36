package com.mivorio.dev5592.app130677;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Podcast_1619463630_d22cef424b owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(Podcast_1619463630_d22cef424b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) { 
		// Dialog 3 is removed first. Dialog 2 is shown only after every field is filled in.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
    	
    	if(trackInfo != null) {
       		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
       	} else {
       		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
       	}
    	
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.initTrackInfoFields();
    	owner.showingTrackInfo = true;
    	owner.updateTrackInfo();
    	owner.showDialog(2);
    }
};
