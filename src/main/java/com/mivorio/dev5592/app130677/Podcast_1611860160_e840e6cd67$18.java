package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1611860160_e840e6cd67$18 implements Runnable {
    final Podcast_1611860160_e840e6cd67 this$0;

    Podcast_1611860160_e840e6cd67$18(Podcast_1611860160_e840e6cd67 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
