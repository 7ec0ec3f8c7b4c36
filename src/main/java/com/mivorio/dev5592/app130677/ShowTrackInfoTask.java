/*
 * When run, copies an audio item's title and description into a Podcast30072 screen's track-info
 * fields, blanks the artist, album, year and shoutcast fields, clears its pending track-info task
 * and item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class ShowTrackInfoTask implements Runnable {

    final Podcast30072 podcast;
    final AudioItem item;

    ShowTrackInfoTask(Podcast30072 podcast, AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.gettingTrackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum =  "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Scroll resets to zero so each newly shown item starts at the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
