/*
 * Download listener bound to one AudioItem. A finished download is handed with that item to the
 * owner's showTrackInfo, so the owner decides how the result is shown. A failure never closes a
 * dialog or touches the track fields here.
 */
package com.mivorio.dev5592.app130677;

/**
 * Receives the track-info download result; an error only records its message, and only for two
 * statuses.
 */
final class Podcast3539TrackInfoDownloadListener implements Downloader.DownloadListener {

  Podcast3539TrackInfoDownloadListener(Podcast3539 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Podcast3539 owner;

  final AudioItem item;

  @Override
  public final void onDownloadComplete(DownloadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onDownloadError(String errorMessage, int status) {
    // Only these two statuses keep the message in owner.lastBadHtml; other errors are dropped with
    // no feedback.
    if (status == -3 || status == -1) {
      owner.lastBadHtml = errorMessage;
    }
  }
}
