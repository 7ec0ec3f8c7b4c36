/*
 * Static helpers over the Android theme API: resolveResourceId reads one attribute, resolveTheme
 * layers a style on a copy of a theme, and the two colour getters read text colours from a theme
 * such as the one resolveTheme returns.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups for the screens' colours: the resource a theme attribute points at, that style
 * as a theme, and the text colour a theme gives.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute holds in the context's theme, 0 when it holds none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references to the final resource; when the attribute is absent, 0 is
        // returned.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the context's theme with the style applied over it. */
    public static Resources.Theme resolveTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first keeps applyStyle from changing the context's own theme.
        theme.setTo(context.getTheme());
        // force true lets the style replace values the base theme already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int extractColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // With no colour set, -1 comes back, which as an ARGB int is opaque white.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** The theme's secondary text colour, fallback when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
