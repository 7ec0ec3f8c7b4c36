package com.mivorio.dev5592.app130677;

final class Podcast12449$17 implements Runnable {
	final Podcast12449 podcast;
	final AudioItem item;
    Podcast12449$17(final Podcast12449 podcast, final AudioItem item) {
    	this.podcast = podcast;
    	this.item = item;
    }
	@Override
	public final void run() {
	    podcast.removeDialog(3);
	    Podcast12449.access$4700(podcast);            
	    Podcast12449.access$4900(podcast);
	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist = "";
	    podcast.trackInfoAlbum = "";
	    podcast.trackInfoYear = "";
	    podcast.trackInfoShoutcast = ""; 
	    podcast.trackInfoDescription = item.description;
	    Podcast12449.access$4500(podcast);                    
	    podcast.trackInfoShowing = true;
	    podcast.showDialog(2);
	}
}
