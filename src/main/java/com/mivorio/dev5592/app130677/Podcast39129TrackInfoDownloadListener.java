/*
 * Each instance is built for one owner and item; a completed download is passed with that item to
 * showTrackInfoDialog.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download callback for one item: completion goes to the owner, and error codes -3 and -1 keep
 * their message in lastBadHtml.
 */
final class Podcast39129TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final Podcast39129 owner;
    final AudioItem item;

    Podcast39129TrackInfoDownloadListener(Podcast39129 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult)
    {
        owner.showTrackInfoDialog(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String msg, int error)
    {
        // All other error codes are ignored.
        if (error == -3 || error == -1) {
            // Example: error -3 stores msg, error -2 leaves lastBadHtml as it was, so it keeps the
            // latest -3 or -1 message.
            owner.lastBadHtml = msg;
        }
    }
}
