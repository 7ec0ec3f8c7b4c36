/*
 * Failure runnable for Podcast23188 track info lookups. Dialog 3 is removed and a long toast is
 * shown, and no info field or task reference changes.
 */
package com.mivorio.dev5592.app130677;

import android.widget.Toast;

// Dismisses the progress dialog and reports that track info is unavailable
final class Podcast23188TrackInfoErrorRunnable implements Runnable {

	final Podcast23188 outer;

	Podcast23188TrackInfoErrorRunnable(Podcast23188 outer) {
        this.outer = outer;
    }
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
