/*
 * Runnable that closes dialog 3 of the given Podcast40170, clears its pending track info task and
 * item, fills its track info fields from the AudioItem's title and description with empty artist,
 * album, year and shoutcast values and a reset scroll position, then marks track info as showing
 * and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class TrackInfoRefreshTask implements Runnable {
        final Podcast40170 owner;
        final AudioItem item;
        
        TrackInfoRefreshTask(Podcast40170 podcast, AudioItem ai) {
            super();
            owner = podcast;
            item = ai;
        }

        @Override
        public final void run() {
            
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
    
            owner.showingTrackInfo = true;                                    
            owner.showDialog(2);
        }
    }
