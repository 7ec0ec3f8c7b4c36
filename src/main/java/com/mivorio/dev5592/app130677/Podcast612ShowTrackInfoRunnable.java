/*
 * For Podcast612, opens dialog 2 for one item without tag data after removing dialog 3 and
 * clearing trackInfoTask and pendingInfoItem; the owner and item are final fields set by the
 * constructor.
 */
package com.mivorio.dev5592.app130677;

final class Podcast612ShowTrackInfoRunnable
implements Runnable
{
    Podcast612ShowTrackInfoRunnable(Podcast612 podcast, AudioItem item) {
        
        this.podcast = podcast;
        this.item = item;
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
		// Reset so a scroll offset kept from an earlier item is not reused.
		podcast.trackInfoScrollY=0;
		podcast.showingTrackInfo=true;
		podcast.showDialog(2);
    }
    
    final Podcast612 podcast;
    final AudioItem item;    
}
