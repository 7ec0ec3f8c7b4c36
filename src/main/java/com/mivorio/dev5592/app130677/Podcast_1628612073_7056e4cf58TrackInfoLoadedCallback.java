/*
 * Takes the values for one item's lookup and copies them into the activity's track fields before
 * showing dialog 2. Title and description come from the captured item, while artist, album and
 * year are the arguments as received.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1628612073_7056e4cf58TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Podcast_1628612073_7056e4cf58 outer;
    final AudioItem item;
    
    Podcast_1628612073_7056e4cf58TrackInfoLoadedCallback(Podcast_1628612073_7056e4cf58 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is removed before the views are filled, and dialog 2 is shown last.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = item.title;
        
        outer.trackArtist = artist;
        outer.trackAlbum = album;
        outer.trackYear = year;
            
        // trackShoutcast is emptied because this callback has no value for it.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description; 
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Nulled only after the fields are set, just before showDialog(2).
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
