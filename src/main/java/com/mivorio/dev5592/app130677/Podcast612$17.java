package com.mivorio.dev5592.app130677;

final class Podcast612$17
implements Runnable
{
    Podcast612$17(Podcast612 podcast, AudioItem audioItem) {
        
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void run()
    {
		// Fallback that shows only the item's title and description.
		podcast.removeDialog(3);
		podcast.trackInfoTask=null;
		podcast.pendingInfoItem=null;
		podcast.trackInfoTitle=item.title;
		// These fields are blanked so values from an earlier item do not remain.
		podcast.trackInfoArtist="";
		podcast.trackInfoAlbum="";
		podcast.trackInfoYear="";
		podcast.trackInfoShoutcast="";
		podcast.trackInfoDescription=item.description;
		podcast.trackInfoScrollY=0;
		podcast.showingTrackInfo=true;
		podcast.showDialog(2);
    }
    
    final Podcast612 podcast;
    final AudioItem item;    
}
