/*
 * Runs the Podcast10052 list and episode screens against the stub feed. launch waits until the
 * list's adapter holds every stub episode; contextItem imitates a context-menu entry, and
 * sharedText reads the share intent a screen started. Tests cover sharing, refresh with its
 * spinning action view, going to the playing episode, the list with its feed down, and the three
 * scrim layouts, which are drawn on a legacy canvas whose recorded rectangles rect reads back.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.mivorio.dev5592.app130677.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The list and episode screens' menu actions (share, refresh, go to current track), the list with
 * its feed down, and the scrims of the layouts' roots.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {
    private static final String FAMILY = "Podcast10052";
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Podcast10052 launch() {
        Podcast10052 list = Robolectric.buildActivity(Podcast10052.class).setup().get();
        // The adapter is checked for null before its rows are counted against the stub's episode
        // count.
        assertTrue(host.runUntil(() -> list.recyclerView.getAdapter() != null
                && list.recyclerView.getAdapter().getItemCount() == StubServer.EPISODES, 20000));
        return list;
    }

    /** A context-menu entry as the list builds it: the action is the group, the row the item id. */
    private static MenuItem contextItem(int action, int position) {
        // RoboMenuItem's constructor takes the item id, so the row goes there and the action into
        // the group.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        return item;
    }

    private static String sharedText(Activity activity) {
        // Each call takes the next started activity, so calls read started intents in the order
        // they were started.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Episodes are numbered from 1 while rows start at 0, so row 1 shares episode 2.
     */
    private static void assertSharesEpisode(String text, int n) {
        assertTrue(text, text.startsWith("Listening to " + StubServer.episodeTitle(FAMILY, n)));
        assertTrue(text, text.endsWith(StubServer.audioUrl(FAMILY, n)));
    }

    @Test
    public void shareSendsTheEpisodesText() {
        Podcast10052 list = launch();
        list.onContextItemSelected(contextItem(4, 1));
        // Row 1 is the second row, so the shared text must name episode 2.
        assertSharesEpisode(sharedText(list), 2);
        // Nothing is playing and the list has no current episode: the app itself is shared.
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertEquals("Listening to " + list.getString(R.string.app_name), sharedText(list));

        // Row 2 opens the episode screen for the third episode, whose own share must name episode
        // 3.
        list.onItemClick(2);
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast10052_Episode episode = Robolectric.buildActivity(Podcast10052_Episode.class, open).setup().get();
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertSharesEpisode(sharedText(episode), 3);
    }

    @Test
    public void refreshReloadsTheFeedAndStopsTheSpinner() {
        Podcast10052 list = launch();
        PlaylistAdapter adapter = (PlaylistAdapter) list.recyclerView.getAdapter();
        AudioItem before = adapter.getItem(0);
        // Taken from the toolbar's menu, so its action view is the spinner the screen actually
        // shows.
        MenuItem refresh = list.toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(list.onOptionsItemSelected(refresh));
        // Expanded at once when refresh starts; collapsing again marks the end of the reload the
        // wait follows.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 20000));
        assertEquals(StubServer.EPISODES, adapter.getItemCount());
        // A different object at row 0 shows the rows were rebuilt, while the title still matches
        // the first episode.
        assertNotSame(before, adapter.getItem(0));
        assertEquals(StubServer.episodeTitle(FAMILY, 1), adapter.getItem(0).title);
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {
        Podcast10052 list = launch();
        // Starts playback of row 1 from the context menu; going to the current track must then
        // open the episode screen at index 1.
        list.onContextItemSelected(contextItem(15, 1));
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.runUntil(audio::isPlaying, 10000));
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast10052_Episode.class.getName(), open.getComponent().getClassName());
        // Defaults to -1 so a missing TRACK_INDEX extra fails the check.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void withTheFeedDownTheListStaysEmptyAndItsSpinnerStopsOnTheError() {
        StubServer.stop();
        // One-element arrays let the anonymous receiver store values that the test reads after the
        // wait.
        Podcast10052[] screen = new Podcast10052[1];
        Boolean[] spinningAtError = new Boolean[1];
        String[] status = new String[1];
        IntentFilter filter =
                new IntentFilter("com.mivorio.dev5592.app130677.Podcast10052.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen's receiver, so it sees the screen just before it handles the
        // first error.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first error is recorded; any later one leaves the saved values alone.
                if (status[0] == null) {
                    // Read while the error is being delivered, before the screen has handled it,
                    // so it shows the spinner was still running then.
                    spinningAtError[0] = screen[0].toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded();
                    status[0] = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                }
            }
        }, filter);
        screen[0] = Robolectric.buildActivity(Podcast10052.class).setup().get();
        assertTrue(host.runUntil(() -> status[0] != null, 20000));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), status[0]);
        assertTrue(spinningAtError[0]);
        // Once the screen has handled the error, the spinner has been collapsed.
        assertFalse(screen[0].toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        RecyclerView.Adapter<?> rows = screen[0].recyclerView.getAdapter();
        // A missing adapter and an empty one both mean no rows were shown.
        assertTrue(rows == null || rows.getItemCount() == 0);
    }

    /**
     * The screens' roots have no insetForeground, so they never draw a scrim; with one, each scrim
     * layout turns drawing on once it has insets and paints the inset strips.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void scrimLayoutsDrawTheirForegroundOnlyOverTheInsets() throws Exception {
        // A themed context lets the layouts' theme attributes resolve when inflating outside an
        // activity.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        for (int layout : new int[] { R.layout.audio_main, R.layout.audio_episode_main,
                R.layout.podcast_preferences_layout }) {
            ScrimInsetsLinearLayout root =
                    (ScrimInsetsLinearLayout) LayoutInflater.from(context).inflate(layout, null);
            // fitSystemWindows accepts the insets, yet without insetForeground the root still does
            // not draw.
            assertTrue(root.fitSystemWindows(new Rect(0, 24, 0, 48)));
            assertTrue(root.willNotDraw());
        }
        AttributeSet attrs =
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        for (Class<?> type : new Class<?>[] { ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class }) {
            ViewGroup scrim = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            assertTrue(scrim.willNotDraw());
            // Insets of 24 at the top and 48 at the bottom; once they are applied the layout turns
            // drawing on.
            scrim.dispatchApplyWindowInsets(
                    new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
            assertFalse(scrim.willNotDraw());
            scrim.layout(0, 0, 100, 200);
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
            scrim.draw(canvas);
            ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
            // On a 100 by 200 view the top strip runs from 0 to 24 and the bottom strip from 200 -
            // 48 = 152 to 200, and they are the first two rectangles drawn.
            assertEquals(new Rect(0, 0, 100, 24), rect(drawn, 0));
            assertEquals(new Rect(0, 152, 100, 200), rect(drawn, 1));
        }
    }

    /**
     * Converts the float edges recorded for the i-th drawn rectangle into an int Rect, so it can
     * be compared with the expected strips.
     */
    private static Rect rect(ShadowLegacyCanvas canvas, int i) {
        ShadowCanvas.RectPaintHistoryEvent event = canvas.getDrawnRect(i);
        return new Rect((int) event.left, (int) event.top, (int) event.right, (int) event.bottom);
    }
}
