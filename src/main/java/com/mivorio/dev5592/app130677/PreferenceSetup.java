/*
 * Static helper that applies the defaults declared in R.xml.podcast_prefs for a preference
 * fragment.
 */
package com.mivorio.dev5592.app130677;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Stores the defaults of the podcast preferences that have no value yet, so every list
 * preference has an entry to show as its summary.
 */
public final class PreferenceSetup {
    private PreferenceSetup() {
    }

    public static void configure(PreferenceFragmentCompat fragment) {
        // With readAgain false, defaults are applied only once and existing values are not
        // overwritten.
        PreferenceManager.setDefaultValues(fragment.getContext(), R.xml.podcast_prefs, false);
    }
}
