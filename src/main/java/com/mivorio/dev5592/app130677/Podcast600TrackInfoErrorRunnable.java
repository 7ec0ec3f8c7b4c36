/*
 * Failure step for Podcast600 track info: removes dialog 3 and shows a long toast, changing no
 * track info field.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast600TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast600 outer;

  Podcast600TrackInfoErrorRunnable(Podcast600 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
