package com.mivorio.dev5592.app130677;

/**
 * Fills the owner's track info fields for one item from a lookup result, then shows dialog 2.
 */
final class TrackInfoCallbackListener implements TrackInfoCallback {
        final Podcast40170 owner;
        final AudioItem item;
        
        TrackInfoCallbackListener(Podcast40170 podcast, AudioItem ai) {
            super();
            owner = podcast;
            item = ai;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo result) {
            
            owner.removeDialog(3);
            Podcast40170.access$4700(owner);
            
            // The title and description always come from the item, whatever the lookup returned.
            owner.trackInfoTitle = item.title;
            if (result != null) {  
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            }
            else {
                // With a null result these fields are cleared, so values from an earlier item are
                // not shown.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Podcast40170.access$4500(owner);
    
            owner.showingTrackInfo = true;
            
            Podcast40170.access$4900(owner);
            
            owner.showDialog(2);
        }
}
