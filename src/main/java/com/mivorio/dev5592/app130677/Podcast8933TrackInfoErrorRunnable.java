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
    // Dismisses dialog 3; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }

  Podcast8933TrackInfoErrorRunnable(Podcast8933 owner)
  {
    this.owner = owner;
  }
}
