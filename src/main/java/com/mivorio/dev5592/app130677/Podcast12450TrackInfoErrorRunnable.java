/*
 * Failure path for Podcast12450: trackInfoTask, pendingTrackItem and the track-info fields are
 * left unchanged, so nothing here opens dialog 2 or sets showingTrackInfo.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Podcast12450TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast12450 podcast;

  Podcast12450TrackInfoErrorRunnable(Podcast12450 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
