package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class ToastTrackInfoFailureTask implements Runnable {
    final Podcast584 owner;
    
    ToastTrackInfoFailureTask(Podcast584 owner_) {
        owner = owner_;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
        // The progress dialog is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
