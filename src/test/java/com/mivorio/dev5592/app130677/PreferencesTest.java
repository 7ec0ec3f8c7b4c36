/*
 * Follows the list screen's preferences menu item into the settings screen and checks the default
 * play mode from end to end. The test starts from the stored default, opens the activity with the
 * exact intent the menu started, finds the mode's list preference in its fragment, changes it to
 * DOWNLOAD, and reads it back both from the summary and through
 * PodcastPreferences.getDefaultPlayMode.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.ListPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The settings screen from the list's menu: the default play mode, its summary, and what the screens read of it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theMenuOpensTheDefaultPlayModeThatTheScreensRead() {
        Application app = RuntimeEnvironment.getApplication();
        // Before anything is changed in this test, the mode reads as STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        Podcast10052 list = Robolectric.buildActivity(Podcast10052.class).setup().get();
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());

        // Built from the intent the menu started, so the screen gets what the app would pass it.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", String.valueOf(mode.getSummary()));
        // The summary shows the entry's label, not the enum name, and the stored value is what
        // getDefaultPlayMode reads.
        mode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download, then play", String.valueOf(mode.getSummary()));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }
}
