/*
 * Failure branch of a lookup on Podcast8072. A long toast uses the screen as its Context, and
 * backgroundTask and pendingItem remain set.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast8072TrackInfoFailureTask implements Runnable {
  final Podcast8072 podcast;

  Podcast8072TrackInfoFailureTask(Podcast8072 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    // The track info fields are left unchanged; only dialog 3 is removed and a toast is shown.
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
