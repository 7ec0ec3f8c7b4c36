/*
 * Launches the list screen and checks what it shows against the stub feed. launch builds the
 * activity and waits up to 20 s for an adapter holding StubServer.EPISODES rows. One test compares
 * every title and URL by position. The other waits until the playlist is saved, stops the stub
 * server and launches again, expecting the saved playlist to fill the list without the feed. Each
 * test gets its own ServiceHost, stopped afterwards.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.mivorio.dev5592.app130677.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher screen shows its feed's episodes, and on the next start its saved playlist. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private RecyclerView.Adapter<?> launch() {
        ActivityController<Podcast10052> controller = Robolectric.buildActivity(Podcast10052.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == StubServer.EPISODES, 20000));
        return list.getAdapter();
    }

    @Test
    public void showsTheFeedsEpisodes() {
        PlaylistAdapter adapter = (PlaylistAdapter) launch();
        for (int n = 1; n <= StubServer.EPISODES; n++) {
            // The server numbers episodes from 1 and the adapter counts from 0, so episode n sits
            // at position n - 1.
            assertEquals(StubServer.episodeTitle("Podcast10052", n), adapter.getItem(n - 1).title);
            assertEquals(StubServer.audioUrl("Podcast10052", n), adapter.getItem(n - 1).uri);
        }
    }

    @Test
    public void nextStartShowsTheSavedPlaylistWithoutTheFeed() {
        launch();
        // The server stops only after the status reads SAVED; otherwise the second launch could
        // find nothing saved.
        assertTrue(host.runUntil(() -> Podcast10052_PlaylistManager.readStatus(RuntimeEnvironment.getApplication())
                == PlaylistStatus.SAVED, 10000));
        StubServer.stop();
        PlaylistAdapter adapter = (PlaylistAdapter) launch();
        assertEquals(StubServer.episodeTitle("Podcast10052", 1), adapter.getItem(0).title);
    }
}
