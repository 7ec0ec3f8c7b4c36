/*
 * Failure path for a track-info lookup: dialog 3 is removed and a long toast with the
 * unable_to_get_track_info string is shown, using radio as Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/** Inner class */
final class Radio1034TrackInfoErrorRunnable implements Runnable {
  
  final Radio1034 radio;
  
  Radio1034TrackInfoErrorRunnable(Radio1034 radio) {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
      radio.removeDialog(3);
      // Dialog 3 is removed before the message is shown.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
