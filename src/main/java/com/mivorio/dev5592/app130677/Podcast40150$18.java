package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast40150$18 implements Runnable {

	final Podcast40150 this$0;
	
	Podcast40150$18(Podcast40150 this$0) { this.this$0 = this$0; }
	
	@Override public final void run() {
        this$0.removeDialog(3);
        // Removes the same dialog as the success paths before showing the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
