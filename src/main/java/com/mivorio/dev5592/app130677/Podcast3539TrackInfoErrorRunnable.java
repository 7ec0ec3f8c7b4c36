/*
 * Failure path for a Podcast3539 track-info request: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, using the owner as the toast's Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Closes the connecting dialog and shows a long toast; the track-info fields and dialog 2 are left
 * untouched.
 */
final class Podcast3539TrackInfoErrorRunnable implements Runnable {

  Podcast3539TrackInfoErrorRunnable(Podcast3539 owner) {
    this.owner = owner;
  }

  final Podcast3539 owner;

  @Override
  public final void run() {
    // dialog 3: connecting
    owner.removeDialog(3);
    Toast.makeText(owner,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
