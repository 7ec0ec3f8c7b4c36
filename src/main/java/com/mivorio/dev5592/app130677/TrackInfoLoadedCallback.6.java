package com.mivorio.dev5592.app130677;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast_1628612073_7056e4cf58 outer;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Podcast_1628612073_7056e4cf58 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the views are filled, and dialog 2 is shown last.
        outer.removeDialog(3);
        Podcast_1628612073_7056e4cf58.clearTrackInfoViews(outer);
        outer.trackTitle = item.title;
        
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
            
        outer.trackShoutcast = "";
        outer.trackDescription = item.description; 
        Podcast_1628612073_7056e4cf58.refreshTrackViews(outer);
        outer.showingTrackInfo = true;
        Podcast_1628612073_7056e4cf58.showTrackInfoDialogs(outer);
        outer.showDialog(2);
    }
}
