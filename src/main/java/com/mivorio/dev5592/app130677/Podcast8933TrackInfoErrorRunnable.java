/*
 * Failure branch of a lookup on Podcast8933: a long toast using owner as the Context. The pending
 * references and track fields are not changed.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast8933TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast8933 owner;

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dismisses dialog 3.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Podcast8933TrackInfoErrorRunnable(Podcast8933 owner)
  {
    this.owner = owner;
  }
}
