/*
 * Static helpers the screens call with a Context: theme and name lookups, a connectivity check,
 * and mapping between a screen's qualified class name and its position in
 * R.array.activity_000_classes. Both screen lookups read the string array again on every call, so
 * they always follow the resource and keep no state.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * App-wide lookups for the screens: the app's name and accent colour, and the top-level screens
 * of R.array.activity_000_classes by index.
 */
public final class AppUtils {
    /**
     * Private, so the helper class is never instantiated.
     */
    private AppUtils() {
    }

    /** The theme's accent colour, -1 when the theme has none. */
    public static int getAccentColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.support.v7.appcompat.R.attr.colorAccent });
        int color = values.getColor(0, -1);
        // The colour is read into a local before recycling, since a TypedArray must not be read
        // after recycle.
        values.recycle();
        return color;
    }

    /** The app's name as shared with others; the colour the caller themes with does not change it. */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }

    /** The index of a top-level screen in R.array.activity_000_classes, -1 when it is not one. */
    public static int getActivityIndex(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Exact, case-sensitive match on the qualified name; if a name appears twice, the
            // first index wins.
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The short class name of the top-level screen at index, "" for an index out of range. */
    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // For "a.b.MainActivity", lastIndexOf gives 3, so the substring from 4 is "MainActivity";
        // a name without a dot gives -1 + 1 = 0 and comes back whole.
        return classes[index].substring(classes[index].lastIndexOf('.') + 1);
    }

    /** True when the device has a connected network. */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
