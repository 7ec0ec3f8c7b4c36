package com.mivorio.dev5592.app130677;

/**
 * Listens for the download of one audio item and passes the result to the owner together with that
 * item.
 */
final class Podcast742$15 implements Downloader.DownloadListener {
    final Podcast742 owner;
    final AudioItem item;

    Podcast742$15(Podcast742 podcast742, AudioItem audioItem) {
        owner = podcast742;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String htmlString, int exceptionRethrowFlags) {
        // Only codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml at its previous
        // value.
        if (exceptionRethrowFlags == -3 || exceptionRethrowFlags == -1) {
            owner.lastBadHtml = htmlString;
        }
    }
}
