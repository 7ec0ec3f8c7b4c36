/*
 * TrackInfoTask listener for one AudioItem of Podcast612: it closes dialog 3, clears
 * trackInfoTask, fills all track info fields from the item and the tag values, clears
 * pendingInfoItem and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast612TrackInfoLoadedCallback
implements TrackInfoTask.Listener
{
    Podcast612TrackInfoLoadedCallback(Podcast612 podcast, AudioItem item) {
        
    	this.podcast = podcast;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
		// If we got some track info loaded,
		// then show it.
		podcast.removeDialog(3);
		// The fields are filled before showDialog so the dialog shows this item's values.
		podcast.trackInfoTask=null;
		// Title and description come from the item.
		podcast.trackInfoTitle=item.title;
		// From the file's tag, blank where it has none, so values from the previous item do not remain.
		podcast.trackInfoArtist=artist;
		podcast.trackInfoAlbum=album;
		podcast.trackInfoYear=year;
		// Always cleared on this path.
		podcast.trackInfoShoutcast="";
		podcast.trackInfoDescription=item.description;
		// Reset so a scroll offset from the previous item is not reused.
		podcast.trackInfoScrollY=0;
		podcast.showingTrackInfo=true;
		podcast.pendingInfoItem=null;
		podcast.showDialog(2);
    }  
    
	final Podcast612 podcast;
	final AudioItem item;
 }
