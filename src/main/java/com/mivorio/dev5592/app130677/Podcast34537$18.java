package com.mivorio.dev5592.app130677;

import android.widget.Toast;

/**
 * Reports that track info could not be retrieved.
 */
final class Podcast34537$18 implements Runnable {
final Podcast34537 this$0;

Podcast34537$18(Podcast34537 this$0) {
    this.this$0 = this$0;
}

@Override
public final void run() {
    this$0.removeDialog(3);
    // The enclosing instance is the toast's Context, and the message is a string resource.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
