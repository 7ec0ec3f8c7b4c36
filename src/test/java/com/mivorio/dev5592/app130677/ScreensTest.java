/*
 * Runs every screen class of R.array.activity_000_classes as a Robolectric activity, backed by one
 * ServiceHost per test that brings up the stub server and runs the app's services. Stations, whose
 * simple class name starts with "Radio", go through playsAndShowsItsStatus, which uses a real HTTP
 * connection and the server's status page. Podcasts go through row 0, their episode screen, the
 * download and the track-info dialog. Both paths share trackInfo and text. Every wait goes through
 * host.runUntil, which moves the main looper, the started services and the wall clock together, so
 * the assertions can see work that the server threads finish.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Every top-level screen of R.array.activity_000_classes starts and shows its feed's episodes
 * (a station: its live stream, which it plays and stops, and its status in the track-info dialog);
 * for a podcast, row 0 opens its episode screen, which plays it, the list's context menu downloads
 * it into the cache, after which the episode screen offers to delete it, and its track-info dialog
 * shows the episode's tag and feed description.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * These are group ids, not item ids: the tests hand onContextItemSelected a RoboMenuItem
     * carrying only this group id instead of opening a real context menu, so they only work while
     * the screens pick the action by these same numbers.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 12;

    /**
     * A fresh host per test: its constructor clears the static LocalBroadcastManager instance and
     * the cache registry, so screens of an earlier test cannot receive this test's broadcasts or
     * find its downloads.
     */
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        // Stops the stub server, so the next test's start() builds a new one whose listener counts
        // begin at zero.
        host.stop();
    }

    @Test
    public void everyScreenShowsPlaysAndDownloadsItsEpisodes() throws Exception {
        // One loop runs all screens in array order against the same host, so each screen meets the
        // player and the cache as the previous screen left them.
        for (String screen : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(screen);
            Activity list = Robolectric.buildActivity(screenClass).setup().get();
            RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
            // A station list holds exactly one row, its stream; a podcast list holds one row per
            // feed item, StubServer.EPISODES (3).
            boolean station = screenClass.getSimpleName().startsWith("Radio");
            assertTrue(screen, host.runUntil(() -> recycler.getAdapter() != null
                    && recycler.getAdapter().getItemCount() == (station ? 1 : StubServer.EPISODES), 20000));
            // The simple name is also the family that the stub server's URLs and titles use:
            // "Podcast12000" gives "Podcast12000: Morning Notes" for episode 1.
            String family = screenClass.getSimpleName();
            // service() returns the same cached instance that step() sends commands to, so this
            // reference sees the player's state throughout the loop.
            AudioService player = host.service(AudioService.class);
            if (station) {
                playsAndShowsItsStatus(list, family, player);
                continue;
            }
            // The RecyclerView needs an exact measure and layout before it creates row views;
            // without them getChildAt(0) below could be null.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 1920);
            AudioItem first = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
            // Row 0 must be episode 1, the first item of the feed and its newest by pubDate.
            assertEquals(screen, StubServer.episodeTitle(family, 1), first.title);

            // The click's startActivity is only recorded by the shadow; step() lets the main
            // looper and any started service finish before the recorded intent is read back.
            recycler.getChildAt(0).performClick();
            host.step();
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(screen + "_Episode", open.getComponent().getClassName());
            // The episode screen is built from the recorded intent, so it gets whatever extras the
            // list put there.
            @SuppressWarnings("unchecked")
            Activity episode = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen + "_Episode"), open).setup().get();
            host.step();
            assertEquals(first.title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
            episode.findViewById(R.id.play).performClick();
            // isSameAs compares the player's current item with row 0's item; both conditions must
            // hold within 20 s of real time.
            assertTrue(screen, host.runUntil(() -> player.isPlaying() && first.isSameAs(player.getCurrentItem()), 20000));

            RoboMenuItem download = new RoboMenuItem(0);
            download.setGroupId(MENU_DOWNLOAD);
            // The cache service is reached through startService, so the download only runs as
            // runUntil's steps deliver that command to AudioCacheService.
            list.onContextItemSelected(download);
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertTrue(screen, host.runUntil(() -> cache.getState(first.uri) == CacheState.DOWNLOADED, 20000));
            // Besides the DOWNLOADED state, the file at the cache path must be non-empty, that is,
            // the stub MP3 was actually written.
            assertTrue(screen, new File(cache.getFilePath(first.uri)).length() > 0);
            // the episode screen now offers to delete it (its toolbar builds the menu again on the next frame)
            Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
            // Advancing the main looper clock by 100 ms runs the toolbar's deferred menu rebuild;
            // a plain idle() would not run tasks posted with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(screen, menu.findItem(R.id.delete).isVisible());

            // the family's own track-info code: the episode's tag and its feed description
            Dialog dialog = trackInfo(list);
            String title = text(dialog, R.id.title_text);
            // Either title is accepted because families differ: TrackInfoTest shows Podcast10052
            // showing the tag's TIT2 and Podcast12000 keeping the feed's title.
            assertTrue(screen + ": " + title, title.equals(StubServer.MP3_TITLE) || title.equals(first.title));
            assertEquals(screen, StubServer.MP3_ARTIST, text(dialog, R.id.artist_text));
            assertEquals(screen, StubServer.MP3_ALBUM, text(dialog, R.id.album_text));
            assertEquals(screen, StubServer.MP3_YEAR, text(dialog, R.id.year_text));
            assertEquals(screen, first.description, text(dialog, R.id.description_text));
            // a fresh screen auto-plays only over a player that is stopped or paused on another list
            if (player.isPlaying()) {
                episode.findViewById(R.id.pause).performClick();
                assertTrue(screen, host.runUntil(player::isPaused, 20000));
            }
        }
    }

    /** A fresh station screen plays its live stream at once, stop ends it, track info shows the station's status. */
    private void playsAndShowsItsStatus(Activity radio, String family, AudioService player) throws Exception {
        String stream = StubServer.streamUrl(family);
        // The player must be playing this family's stream URL, not only playing, since the
        // previous screen may have left another item loaded.
        assertTrue(family, host.runUntil(() -> player.isPlaying() && stream.equals(player.getCurrentItem().uri), 20000));
        radio.findViewById(R.id.stop).performClick();
        assertTrue(family, host.runUntil(player::isStopped, 20000));
        // This connection stands in for a listener, and the expected counts of 1 assume it is the
        // only one the server sees. Reading at least one byte proves the server has already
        // counted it, because stream() increments the count before it sends headers.
        try (InputStream listener = new URL(stream).openStream()) {
            assertTrue(listener.read(new byte[96]) > 0);
            Dialog dialog = trackInfo(radio);
            // The dialog's lines are joined with the platform line separator, so the expected text
            // is built with the same one.
            String lf = System.getProperty("line.separator");
            assertTrue(family, text(dialog, R.id.title_text).endsWith(lf + lf + StubServer.STREAM_SONG_TITLE));
            assertEquals(family, radio.getString(R.string.metadata_status_online) + lf
                    + radio.getString(R.string.metadata_current_listeners, 1, 1) + lf
                    + radio.getString(R.string.metadata_peak_listeners, 1) + lf
                    + radio.getString(R.string.metadata_max_listeners, StubServer.MAX_LISTENERS) + lf
                    + radio.getString(R.string.metadata_bitrate, StubServer.STREAM_BITRATE_KBPS), text(dialog, R.id.shoutcast_text));
        }
        // The station server counts a listener until its next write fails: the next station starts
        // with none, so that it too counts exactly one.
        assertTrue(family, host.runUntil(() -> statusPage().startsWith("<html><body>0,"), 20000));
    }

    /**
     * Read as ISO-8859-1 because the page is plain ASCII; the IOException is rethrown unchecked so
     * that this can run inside runUntil's BooleanSupplier.
     */
    private static String statusPage() {
        try (InputStream in = new URL(StubServer.BASE_URL + "/7.html").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The list's context menu "Track info" on row 0, until the screen shows its track-info dialog. */
    private Dialog trackInfo(Activity list) {
        // The dialog shown before the click is remembered so that a dialog left over from an
        // earlier screen cannot satisfy the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(MENU_TRACK_INFO);
        list.onContextItemSelected(info);
        assertTrue(list.getClass().getName(), host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text in the new dialog makes sure it is the track-info layout and
            // not some other dialog the screen showed.
            return dialog != before && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }, 20000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The view must be VISIBLE or the assertion fails; an id that is missing from the dialog's
     * layout fails with a NullPointerException instead.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
