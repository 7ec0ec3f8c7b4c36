package com.mivorio.dev5592.app130677;

/**
 * Shows the item's own title and description with the other track fields blanked, then dialog 2.
 */
final class Podcast742$17 implements Runnable {
    final Podcast742 owner;
    final AudioItem item;

    Podcast742$17(Podcast742 podcast742, AudioItem audioItem) {
        owner = podcast742;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast742.access$4700(owner);
        Podcast742.access$4900(owner);
        owner.trackTitle = item.title;
        // These fields are blanked so values left from an earlier track are not shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast742.access$4500(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
