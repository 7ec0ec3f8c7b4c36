/*
 * Drives the playlist manager service with LOAD and EXPAND intents and checks the broadcast each
 * one returns. setUp registers one local receiver for all four result actions, and run starts a
 * command and then waits until that receiver has stored a reply, so every command whose result
 * matters must go through run. expand seeds the manager's current playlist and asks it to save to
 * FILE; load reads FILE back with a maximum age and reduces the reply to FRESH or its status. The
 * last test repeats an EXPAND for two other families and checks that the current track survives
 * it.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app130677.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist manager's LOAD and EXPAND outcomes, as it broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action and broadcast prefixes name the Podcast10052 family, but the extra prefix does
     * not, which is why the other families' EXPAND below reuses EXTRA with its own action prefix.
     */
    private static final String ACTION = "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev5592.app130677.PlaylistManager.extra.";
    /**
     * The file EXPAND saves and LOAD reads; the missing-file test expects it to be absent at the
     * start of that test.
     */
    private static final String FILE = "Podcast10052_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    /**
     * Last broadcast the receiver saw; run clears it before each command so an earlier reply can't
     * end the wait.
     */
    private Intent reply;

    @Before
    public void setUp() {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // One filter takes every outcome, so whichever result the manager sends, the wait in run
        // ends.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(BROADCAST + name);
        }
        // An intent that carries the default category only matches a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply = intent;
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The assertion fails the test if no reply comes before the limit, so the returned intent is
     * never null.
     */
    private Intent run(Intent command) {
        reply = null;
        app.startService(command);
        assertTrue(host.runUntil(() -> reply != null, 20000));
        return reply;
    }

    /**
     * The current playlist is set from a named source before EXPAND is sent with the four
     * track-array resources, and SAVE_AFTER_EXPANDING asks for the result to be written to FILE.
     */
    private Intent expand() {
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
        source.name = "Podcast10052/podcast_playlist_13";
        Podcast10052_PlaylistManager.setCurrentPlaylist(source.build());
        Intent expand = new Intent(ACTION + "EXPAND", null, app, Podcast10052_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast10052_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast10052_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast10052_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast10052_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return run(expand);
    }

    private String load(long maxAgeMillis) {
        Intent load = new Intent(ACTION + "LOAD", null, app, Podcast10052_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        Intent result = run(load);
        // A PLAYLIST_LOADED reply becomes FRESH; any other reply gives its STATUS extra, such as
        // NOT_FOUND or STALE, so callers compare against PlaylistStatus names.
        return result.getAction().equals(BROADCAST + "PLAYLIST_LOADED") ? "FRESH" : result.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAFileThatLoadsFreshAndLaterStale() {
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expand().getAction());
        // Waits for the stored status to reach SAVED, so the LOAD below reads a file the manager
        // reports as written.
        assertTrue(host.runUntil(() -> Podcast10052_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, 10000));
        // 86400000 ms is one day, far more than the file's age, so it loads fresh and the current
        // playlist then holds the stub server's episodes.
        assertEquals("FRESH", load(86400000L));
        assertEquals(StubServer.EPISODES, Podcast10052_PlaylistManager.getCurrentPlaylist().size());
        // After sleeping 1000 ms the file is older than the 10 ms limit, so the same file now
        // comes back STALE.
        SystemClock.sleep(1000);
        assertEquals(PlaylistStatus.STALE.name(), load(10));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        assertEquals(PlaylistStatus.NOT_FOUND.name(), load(86400000L));
    }

    @Test
    public void expandOfAnUnreachableFeedIsAnError() {
        // With the stub server down the feed can't be fetched, so the EXPAND ends in the ERROR
        // broadcast.
        StubServer.stop();
        Intent result = expand();
        assertEquals(BROADCAST + "ERROR", result.getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), result.getStringExtra(EXTRA + "STATUS"));
    }

    /** The current episode of a family's expanded list is still current after another EXPAND. */
    private void expandKeepsTheCurrentTrack(String family, Class<?> manager, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        // names and extras are parallel arrays: index i pairs a resource looked up as family plus
        // suffix with the extra it is passed in.
        int[] arrays = new int[4];
        String[] names = { "_track_files", "_track_titles", "_track_descriptions", "_track_types" };
        String[] extras = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
        for (int i = 0; i < 4; i++) {
            arrays[i] = app.getResources().getIdentifier(family + names[i], "array", app.getPackageName());
        }
        // The starting list is built locally from the same arrays the EXPAND receives, so before
        // and after hold the same items.
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(family, family);
        Playlist before = source.expand(app.getResources().getStringArray(arrays[0]), app.getResources().getStringArray(arrays[1]),
                app.getResources().getStringArray(arrays[2]), app.getResources().getStringArray(arrays[3])).build();
        // The last index tells a kept position apart from a reset to the first item.
        before.setCurrentIndex(StubServer.EPISODES - 1);
        setCurrent.accept(before);
        // No FILENAME goes with this EXPAND; only the four resource extras are given.
        Intent expand = new Intent("com.mivorio.dev5592.app130677." + family + ".PlaylistManager.action.EXPAND", null, app, manager);
        for (int i = 0; i < 4; i++) {
            expand.putExtra(EXTRA + extras[i] + "_RES_ID", arrays[i]);
        }
        app.startService(expand);
        // Compares by identity: the wait ends once the manager has put a different playlist object
        // in place.
        assertTrue(family, host.runUntil(() -> current.get() != before, 20000));
        assertEquals(family, StubServer.EPISODES - 1, current.get().getCurrentIndex());
        assertNotNull(family, current.get().getCurrentItem());
        // The same uri at the kept index shows the index still points at the same episode, not
        // just the same number.
        assertEquals(family, before.getCurrentItem().uri, current.get().getCurrentItem().uri);
    }

    @Test
    public void expandKeepsTheCurrentTrackWhereTheManagerCarriesIt() {
        // Each call's family name labels its assertion messages, so a failure shows which manager
        // broke.
        expandKeepsTheCurrentTrack("Podcast35815", Podcast35815_PlaylistManager.class,
                Podcast35815_PlaylistManager::setCurrentPlaylist, Podcast35815_PlaylistManager::getCurrentPlaylist);
        expandKeepsTheCurrentTrack("Podcast30072", Podcast30072_PlaylistManager.class,
                Podcast30072_PlaylistManager::setCurrentPlaylist, Podcast30072_PlaylistManager::getCurrentPlaylist);
    }
}
