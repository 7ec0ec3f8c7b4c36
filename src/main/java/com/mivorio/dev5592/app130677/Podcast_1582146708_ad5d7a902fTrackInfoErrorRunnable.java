/*
 * Runnable for the failure path of a track info fetch. It removes the owner's dialog 3 and shows
 * unable_to_get_track_info as a long Toast, using the owner as Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Gives up on track info, closing dialog 3 and showing a long Toast.
 */
final class Podcast_1582146708_ad5d7a902fTrackInfoErrorRunnable implements Runnable
{
  final Podcast_1582146708_ad5d7a902f owner;

  Podcast_1582146708_ad5d7a902fTrackInfoErrorRunnable(Podcast_1582146708_ad5d7a902f owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
