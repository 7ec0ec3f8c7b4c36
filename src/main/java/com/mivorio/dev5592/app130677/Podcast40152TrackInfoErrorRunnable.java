/*
 * Failure step for Podcast40152 track info: removes dialog 3 and shows a long toast, leaving the
 * track info fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast40152TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast40152 podcast;

  Podcast40152TrackInfoErrorRunnable(Podcast40152 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
