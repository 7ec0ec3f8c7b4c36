/*
 * Ends a failed track-info fetch by removing the DIALOG_GETTING_TRACK_INFO dialog from the
 * activity and showing a long toast that track info could not be obtained.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34453_TrackInfoErrorRunnable implements Runnable {
  @Override
  public final void run() {
    this.activity.removeDialog(Podcast34453.DIALOG_GETTING_TRACK_INFO);
    // Dialog 3 is removed first, as in the other track-info
    // callbacks.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Podcast34453 activity;
  
  Podcast34453_TrackInfoErrorRunnable(Podcast34453 outer) {
    this.activity = outer;
  }
}
