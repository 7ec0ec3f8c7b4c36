/*
 * Listener for one item's download on the outer activity. Success goes to showTrackInfo with the
 * captured item, and an error never changes the dialogs or backgroundTask.
 */
package com.mivorio.dev5592.app130677;

final class Podcast_1617132364_80ee3b13f6TrackInfoDownloadListener
    implements Downloader.DownloadListener
{

    final Podcast_1617132364_80ee3b13f6 outer;
    final AudioItem item;

    Podcast_1617132364_80ee3b13f6TrackInfoDownloadListener(Podcast_1617132364_80ee3b13f6 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String errorMsg, int type)
    {
        switch (type)
        {
        // Any other type, for example -2, falls here and leaves lastBadHtml as it was.
        default:
            break;
        case -3: 
        case -1: 
            // Only types -3 and -1 record the message; all other error types are ignored.
            outer.lastBadHtml = errorMsg;
            break;
        }
    }

}
