/*
 * Handles a failed lookup on Radio1041 by removing dialog 3 and showing the
 * unable_to_get_track_info string as a long toast, with the owner as Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Radio1041TrackInfoErrorRunnable implements Runnable {
  final Radio1041 owner;
  
  Radio1041TrackInfoErrorRunnable(Radio1041 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
    owner.removeDialog(3);
    Toast
      .makeText(owner,
          R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG)
      .show();
  }
}
