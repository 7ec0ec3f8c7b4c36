package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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

import java.io.File;

/**
 * Every top-level screen of R.array.activity_000_classes starts and shows its feed's episodes
 * (a station: its live stream); for a podcast, row 0 opens its episode screen, which plays it, and
 * the list's context menu downloads it into the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final int MENU_DOWNLOAD = 12;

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
    public void everyScreenShowsPlaysAndDownloadsItsEpisodes() throws Exception {
        for (String screen : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(screen);
            Activity list = Robolectric.buildActivity(screenClass).setup().get();
            RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
            boolean station = screenClass.getSimpleName().startsWith("Radio");
            assertTrue(screen, host.runUntil(() -> recycler.getAdapter() != null
                    && recycler.getAdapter().getItemCount() == (station ? 1 : StubServer.EPISODES), 20000));
            if (station) {
                continue; // RadioTest plays it and shows its info
            }
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 1920);
            String family = screenClass.getSimpleName();
            AudioItem first = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
            assertEquals(screen, StubServer.episodeTitle(family, 1), first.title);

            recycler.getChildAt(0).performClick();
            host.step();
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(screen + "_Episode", open.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity episode = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen + "_Episode"), open).setup().get();
            host.step();
            assertEquals(first.title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
            episode.findViewById(R.id.play).performClick();
            AudioService player = host.service(AudioService.class);
            assertTrue(screen, host.runUntil(() -> player.isPlaying() && first.isSameAs(player.getCurrentItem()), 20000));

            RoboMenuItem download = new RoboMenuItem(0);
            download.setGroupId(MENU_DOWNLOAD);
            list.onContextItemSelected(download);
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertTrue(screen, host.runUntil(() -> cache.getState(first.uri) == CacheState.DOWNLOADED, 20000));
            assertTrue(screen, new File(cache.getFilePath(first.uri)).length() > 0);
        }
    }
}
