/*
 * Wraps a screen and an intent so that starting the intent from that screen can be handed around
 * as a Runnable and run later.
 */
package com.mivorio.dev5592.app130677;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one screen from another when run; handed to AdLoader so the screen opens after an
 * interstitial.
 */
public class ActivityLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
