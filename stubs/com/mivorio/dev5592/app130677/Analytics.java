/*
 * STAND-IN (stubs/): replaces the analytics service that the app was built with and whose class
 * is not among the sources. No network: every call does nothing. Only the members that the code
 * calls are here.
 */
package com.mivorio.dev5592.app130677;

import android.app.Activity;

public final class Analytics {

    private Analytics() {
    }

    /** Would record an event (category, action, label); here it does nothing. */
    public static void trackEvent(String category, String action, String label) {
    }

    /** Would record a screen view; here it does nothing. */
    public static void trackScreen(Activity activity, String screenName) {
    }
}
