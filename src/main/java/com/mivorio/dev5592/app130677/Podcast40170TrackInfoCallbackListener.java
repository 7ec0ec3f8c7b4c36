/*
 * TrackInfoTask listener for Podcast40170 bound to one AudioItem: it closes dialog 3, drops the
 * trackInfoTask reference, fills the track info fields, clears trackInfoItem and opens dialog 2,
 * in that order.
 */
package com.mivorio.dev5592.app130677;

/**
 * Fills the owner's track info fields for one item from a lookup result, then shows dialog 2.
 */
final class Podcast40170TrackInfoCallbackListener implements TrackInfoTask.Listener {
        final Podcast40170 owner;
        final AudioItem item;
        
        Podcast40170TrackInfoCallbackListener(Podcast40170 podcast, AudioItem ai) {
            super();
            owner = podcast;
            item = ai;
        }
        
        @Override
        public final void onTrackInfo(String title, String album, String artist, String year) {
            
            // removeDialog also discards the cached instance, so dialog 3 is built afresh the next
            // time it is shown.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            
            // The title and description always come from the item, whatever the lookup returned.
            owner.trackInfoTitle = item.title;
            // A file without a tag gives empty strings, so values from an earlier item are not
            // shown.
            owner.trackInfoArtist = artist;
            owner.trackInfoAlbum = album;
            owner.trackInfoYear = year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
    
            // Set before showDialog(2), so the flag is already true when the dialog is created.
            owner.showingTrackInfo = true;
            
            owner.trackInfoItem = null;
            
            owner.showDialog(2);
        }
}
