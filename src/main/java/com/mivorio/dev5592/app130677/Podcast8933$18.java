package com.mivorio.dev5592.app130677;

import android.widget.Toast;

final class Podcast8933$18
  implements Runnable
{
  final Podcast8933 this$0;

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dismisses dialog 3; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Podcast8933$18(Podcast8933 paramPodcast8933)
  {
    this.this$0 = paramPodcast8933;
  }
}
