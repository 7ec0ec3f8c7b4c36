package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast39979$18
implements Runnable {
    final Podcast39979 this$0;

    Podcast39979$18(Podcast39979 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
