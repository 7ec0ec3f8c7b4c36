/*
 * Listener that receives fetched details for one item and writes them onto the outer activity:
 * title and description from the item, artist, album and year from the arguments, infoShoutcast
 * blank and scroll offset 0. backgroundTask is cleared at the start, and trackInfoItem just before
 * dialog 2 opens.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1617132364_80ee3b13f6TrackInfoLoadedCallback
    implements TrackInfoTask.Listener
{

    final Podcast_1617132364_80ee3b13f6 outer;
    final AudioItem item;

    Podcast_1617132364_80ee3b13f6TrackInfoLoadedCallback(Podcast_1617132364_80ee3b13f6 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed first and dialog 2 is shown last. A file without a tag leaves
        // artist, album and year empty rather than null.
        outer.removeDialog(3);
        outer.backgroundTask = null;
        outer.infoTitle = item.title;
        outer.infoArtist = artist;
        outer.infoAlbum = album;
        outer.infoYear = year;
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }

}
