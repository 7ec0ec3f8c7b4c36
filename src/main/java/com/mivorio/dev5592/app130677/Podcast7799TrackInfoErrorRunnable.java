/*
 * Failure branch of a lookup on Podcast7799: a long toast with unable_to_get_track_info.
 * pendingTask, pendingItem and the track fields keep their values.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast7799TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast7799 podcast;
  
  Podcast7799TrackInfoErrorRunnable(Podcast7799 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
