/*
 * Handles a failed track-info lookup for the owner: dialog 3 is removed and a long toast with the
 * unable_to_get_track_info string is shown, with the owner as its Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1619443086_af8070665eTrackInfoErrorRunnable
  implements Runnable
{
  final Podcast_1619443086_af8070665e outer;
  
  Podcast_1619443086_af8070665eTrackInfoErrorRunnable(Podcast_1619443086_af8070665e outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    // Closes dialog 3 and shows a long toast.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
