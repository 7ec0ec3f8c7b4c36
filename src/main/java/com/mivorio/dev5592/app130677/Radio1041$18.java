package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Radio1041$18 implements Runnable {
  final Radio1041 this$0;
  
  Radio1041$18(Radio1041 radio1041) {
    this$0 = radio1041;
  }
  
  @Override
  public final void run() {
    // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
    this$0.removeDialog(3);
    Toast
      .makeText(this$0,
          R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG)
      .show();
  }
}
