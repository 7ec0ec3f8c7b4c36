/*
 * Runnable for when track info cannot be shown. It removes the host's dialog 3 and shows the
 * unable_to_get_track_info string as a long Toast, with the host as Context.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast_1603484167_c89ec42961TrackInfoErrorRunnable implements
        Runnable {
    final Podcast_1603484167_c89ec42961 host;

    Podcast_1603484167_c89ec42961TrackInfoErrorRunnable(Podcast_1603484167_c89ec42961 host) {

        this.host = host;
    }

    @Override
    public final void run() {
        {
            // Removes dialog 3 and shows a toast. The track info fields and dialog 2 are left
            // untouched.
            host.removeDialog(3);
            Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
