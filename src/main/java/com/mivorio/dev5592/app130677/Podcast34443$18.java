package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast34443$18
    implements Runnable {

    final Podcast34443 this$0;

    Podcast34443$18(Podcast34443 podcast34443) {
        this.this$0 = podcast34443;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
