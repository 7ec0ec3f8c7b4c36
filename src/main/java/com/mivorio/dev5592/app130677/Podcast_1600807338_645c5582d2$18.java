package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1600807338_645c5582d2$18 implements Runnable {
    final Podcast_1600807338_645c5582d2 this$0;

    Podcast_1600807338_645c5582d2$18(final Podcast_1600807338_645c5582d2 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a toast. Duration 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
