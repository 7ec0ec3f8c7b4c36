/*
 * STAND-IN (stubs/): replaces the ad service (banner and interstitial ads) that the app was built
 * with and whose class is not among the sources. No network and no ads: a banner loads nothing
 * into its container, and an interstitial shows nothing and runs its follow-up action at once.
 * Only the members that the screens call are here.
 */
package com.mivorio.dev5592.app130677;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into container (R.id.contentAdLayout); here it leaves it as it is. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would show an interstitial first; here there is none, so the action runs at once. */
    public static void showInterstitial(Activity activity, ActivityLaunchAction action) {
        action.run();
    }

    /** Called from a screen's onRestart(); nothing to do without ads. */
    public static void onActivityRestart() {
    }

    /** Called from a screen's onStop(); nothing to do without ads. */
    public static void onActivityStop(Activity activity) {
    }
}
