package com.mivorio.dev5592.app130677;

final class Podcast612$16
implements TrackInfoCallback
{
    Podcast612$16(Podcast612 podcast, AudioItem audioItem) {
        
    	this.podcast = podcast;
    	this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
		// If we got some track info loaded,
		// then show it.
		podcast.removeDialog(3);
		// The fields are filled before refreshTrackInfoViews so the views show this item's values.
		podcast.dismissTrackInfoProgress();
		podcast.trackInfoTitle=item.title;
		if(trackInfo!=null)
		{
			podcast.trackInfoArtist=trackInfo.artist;
			podcast.trackInfoAlbum=trackInfo.album;
			podcast.trackInfoYear=trackInfo.year;
		}
		else
		{
			// Blanked when there is no track info, so values from the previous item do not remain.
			podcast.trackInfoArtist="";
			podcast.trackInfoAlbum="";
			podcast.trackInfoYear="";
		}
		// Always cleared on this path.
		podcast.trackInfoShoutcast="";
		podcast.trackInfoDescription=item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo=true;
		podcast.resetTrackInfoState();
		podcast.showDialog(2);
    }  
    
	final Podcast612 podcast;
	final AudioItem item;
 }
