/*
 * Listener bound to one item of the activity. A completed download is passed with that item to
 * prepareTrackInfo, and a failure never touches the dialogs or trackInfoTask.
 */
package com.mivorio.dev5592.app130677;

/**
 * Download callback for one item. Success is handed to the activity, and selected errors keep the
 * response text.
 */
final class Podcast_1617131424_1eb07b235cTrackInfoDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast_1617131424_1eb07b235c activity;
  final AudioItem item;

  Podcast_1617131424_1eb07b235cTrackInfoDownloadListener(Podcast_1617131424_1eb07b235c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    // The item is the one captured at construction, not one read back from the activity.
    this.activity.prepareTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response. Other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = response;
  }
}
