/*
 * Runnable that shows one item on the outer activity without fetched details. It removes dialog 3,
 * clears backgroundTask and trackInfoItem, and copies title and description from the item. It then
 * blanks artist, album, year and infoShoutcast and opens dialog 2.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1617132364_80ee3b13f6ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast_1617132364_80ee3b13f6 outer;
    final AudioItem item;

    Podcast_1617132364_80ee3b13f6ShowTrackInfoRunnable(Podcast_1617132364_80ee3b13f6 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.backgroundTask = null;
        // Same as the track-info path but with empty metadata. Here the pending item is cleared
        // before the fields are set.
        outer.trackInfoItem = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        // Set before showDialog(2), so it is true while the dialog is built.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
