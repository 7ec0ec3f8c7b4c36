/*
 * Drives AudioService under Robolectric through the podcast list and episode activities, then
 * checks the MediaPlayer shadows, the service's local broadcasts and the text the screens render.
 * setUp starts the service through ServiceHost and adds every ShadowMediaPlayer it creates to
 * players. It registers a receiver that records five broadcast actions into broadcasts, then
 * builds the list activity and waits until its adapter holds StubServer.EPISODES rows. Tests
 * advance the host with runUntil, which polls a condition against a limit, and then read the
 * newest player or broadcast. tearDown stops the host after each test.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev5592.app130677.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through AudioService from the Podcast10052 list screen (context menu, options menu,
 * previous/next buttons, repeat and shuffle indicators) and episode screen (play/pause buttons, seek bar, options menu), as the
 * MediaPlayer, the service's broadcasts and the screens show it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefixes for action and extra names: a name is appended to them, as in BROADCAST + "ERROR"
     * or EXTRA + "TRACK_INDEX", to match what the service sends.
     */
    private static final String BROADCAST = "com.mivorio.dev5592.app130677.broadcast.";
    private static final String EXTRA = "com.mivorio.dev5592.app130677.extra.";
    /**
     * These go in as the group id of a context menu item, and contextMenu puts the row position in
     * the item id.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, so last() scans from the end to find the newest broadcast of an
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled in creation order; playing() takes the final entry as the player the service is
     * using.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceHost host;
    private AudioService service;
    private Podcast10052 list;

    @Before
    public void setUp() {
        host = new ServiceHost();
        service = host.service(AudioService.class);
        // With SILENT, a MediaPlayer call made in a state that does not allow it is ignored
        // instead of throwing, so a test sees the service's outcome rather than an error raised
        // inside the shadow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
            players.add(shadow);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
            filter.addAction(BROADCAST + name);
        }
        // LocalBroadcastManager rejects an intent if any of its categories is missing from the
        // filter; adding DEFAULT lets intents that carry that category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        list = Robolectric.buildActivity(Podcast10052.class).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Every test starts from a fully loaded list, so row positions 0, 1 and 2 exist before any
        // menu item is chosen.
        assertTrue(host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == StubServer.EPISODES, 20000));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String url(int n) {
        return StubServer.audioUrl("Podcast10052", n);
    }

    /**
     * Only the group id and item id are set, which is all onContextItemSelected reads here; the
     * group chooses the action and the item id is the row position.
     */
    private void contextMenu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        list.onContextItemSelected(item);
    }

    private static void options(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Waits until the service plays the n-th episode from its url; gives that player. */
    private ShadowMediaPlayer playing(int n) {
        // Waiting on both conditions keeps an earlier track that is still playing from satisfying
        // the check; the data source assertion then makes sure the newest shadow belongs to that
        // same episode and not to a stale player.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getCurrentItem().uri.equals(url(n)), 10000));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(url(n)), player.getDataSource());
        return player;
    }

    /**
     * Returns null when no broadcast of that action has arrived yet, which the error test relies
     * on while it waits.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** The list's row at position, laid out as the screen would show it. */
    private View row(int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is measured and laid out. Without this,
        // findViewByPosition would return null. Running it on every call picks up adapter changes
        // made since the last call.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String rowStatus(int position) {
        return text(row(position).findViewById(R.id.row_status));
    }

    @Test
    public void playFromTheListStreamsTheEpisodeAndShowsIt() {
        contextMenu(MENU_PLAY, 0);
        playing(1);
        // Track indexes are zero-based while url(n) counts from 1, so row 0 is episode 1.
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(StubServer.episodeTitle("Podcast10052", 1), last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(url(1), ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        // Only the row of the current track shows its icon; row 1 keeps its space but stays
        // hidden.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_icon).getVisibility());
        assertEquals(app.getString(R.string.status_streaming), rowStatus(0));
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsCachedFile() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextMenu(MENU_DOWNLOAD, 1);
        // The download runs on the host, so the test polls isDownloaded before asking for the
        // cached path.
        assertTrue(host.runUntil(() -> cache.isDownloaded(url(2)), 20000));
        String path = cache.getFilePath(url(2));
        // The cached path is registered with the host before playback, so the service's file
        // lookup can find it.
        host.addLocalFile(path);
        contextMenu(MENU_PLAY, 1);
        assertTrue(host.runUntil(() -> service.isPlaying(), 10000));
        // The data source is the cached file path rather than url(2), which shows the service
        // chose the local copy.
        assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
        assertEquals(app.getString(R.string.status_playing), rowStatus(1));
    }

    @Test
    public void pauseResumeAndStopFromTheList() {
        contextMenu(MENU_PLAY, 0);
        ShadowMediaPlayer player = playing(1);
        // Pause and resume act on the same shadow: its state goes from PAUSED back to STARTED.
        // Stop takes it to END, the state of a released player, and clears the row's status text.
        contextMenu(MENU_PAUSE, 0);
        assertTrue(host.runUntil(() -> service.isPaused(), 5000));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(app.getString(R.string.status_paused), rowStatus(0));

        contextMenu(MENU_PLAY, 0);
        assertTrue(host.runUntil(() -> service.isPlaying(), 5000));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        contextMenu(MENU_STOP, 0);
        assertTrue(host.runUntil(() -> service.isStopped(), 5000));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals("", rowStatus(0));

        // A second episode is then stopped through the options menu instead of the context menu,
        // to cover both routes.
        contextMenu(MENU_PLAY, 1);
        playing(2);
        options(list, R.id.stop);
        assertTrue(host.runUntil(() -> service.isStopped(), 5000));
    }

    @Test
    public void nextAndPreviousFromTheList() {
        contextMenu(MENU_PLAY, 0);
        playing(1);
        // Next moves from episode 1 to 2 with TRACK_INDEX 1 and clears row 0's status. Prev
        // returns to episode 1, and a further prev from the first episode is expected to land on
        // episode 3.
        list.findViewById(R.id.next).performClick();
        playing(2);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("", rowStatus(0));
        list.findViewById(R.id.prev).performClick();
        playing(1);
        list.findViewById(R.id.prev).performClick();
        playing(3);
    }

    @Test
    public void theIndicatorsStepRepeatAndToggleShuffle() {
        View repeat = list.findViewById(R.id.indicator_repeat);
        // From the starting mode, each click steps ONE_TRACK, ALL_TRACKS, then OFF, so three
        // clicks bring the playlist back to where it began.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            repeat.performClick();
            assertEquals(mode, service.getPlaylist().repeatMode);
        }
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the episode screen of the list's first episode, as a tap on its row does. */
    private Podcast10052_Episode openFirstEpisode() {
        list.onItemClick(0);
        // The episode activity is built from the intent the list actually started, so it receives
        // the same extras a real tap would pass.
        return Robolectric.buildActivity(Podcast10052_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static void drag(SeekBar seekBar, int progress) {
        // setProgress alone does not look like a user action; calling the listener with fromUser
        // true is what a drag would do, and that is what sends the seek to the service.
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void playSeekPauseRewindAndStopFromTheEpisodeScreen() {
        Podcast10052_Episode episode = openFirstEpisode();
        View play = episode.findViewById(R.id.play);
        View pause = episode.findViewById(R.id.pause);
        play.performClick();
        ShadowMediaPlayer player = playing(1);
        assertTrue(host.runUntil(() -> pause.getVisibility() == View.VISIBLE, 1000));
        assertEquals(app.getString(R.string.status_streaming), text(episode.findViewById(R.id.status_text)));
        // The total time is rendered as minutes:seconds from the stub audio's duration.
        assertEquals("0:03", text(episode.findViewById(R.id.time_total)));

        drag((SeekBar) episode.findViewById(R.id.seekbar), 2000);
        // A drag to 2000 reaches the player, is echoed in POSITION_CHANGED as SEEK_POSITION 2000,
        // and shows as 0:02.
        assertTrue(host.runUntil(() -> player.getCurrentPositionRaw() >= 2000, 1000));
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals("0:02", text(episode.findViewById(R.id.time_current)));

        pause.performClick();
        assertTrue(host.runUntil(() -> service.isPaused(), 5000));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(app.getString(R.string.status_paused), text(episode.findViewById(R.id.status_text)));
        // Rewind works while paused: the position returns to 0 without resuming, and the screen
        // shows 0:00.
        options(episode, R.id.rewind);
        assertTrue(host.runUntil(() -> player.getCurrentPositionRaw() == 0, 1000));
        assertEquals("0:00", text(episode.findViewById(R.id.time_current)));

        options(episode, R.id.stop);
        assertTrue(host.runUntil(() -> service.isStopped(), 5000));
        assertEquals("", text(episode.findViewById(R.id.status_text)));
    }

    @Test
    public void anotherEpisodeWithoutSavedProgressStartsAtZero() {
        Podcast10052_Episode episode = openFirstEpisode();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        drag(seekBar, 2000);
        // Switching to index 1 loads the second episode's title. The seek bar resets to 0 even
        // though it was dragged to 2000, because that position belonged to episode 1, and playback
        // then starts below 1000.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals(StubServer.episodeTitle("Podcast10052", 2), text(episode.findViewById(R.id.title_text)));
        assertEquals(0, seekBar.getProgress());
        episode.findViewById(R.id.play).performClick();
        assertTrue(playing(2).getCurrentPositionRaw() < 1000);
    }

    @Test
    public void aLocalFileEpisodePlaysFromTheEpisodeScreen() throws IOException {
        // A one-item playlist is built around a temporary file registered with the host. The
        // episode screen is started directly with TRACK_INDEX 0, and the service must play the
        // file path itself as the item uri.
        String path = File.createTempFile("episode", ".mp3").getPath();
        host.addLocalFile(path);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("local", "Local");
        expander.detailActivityClassName = Podcast_1600807338_645c5582d2_Episode.class.getName();
        Podcast_1600807338_645c5582d2_PlaylistManager.setCurrentPlaylist(expander.expand(
                new String[] { path }, new String[] { "Local" }, new String[] { "" }, new String[] { "local" }).build());
        Activity episode = Robolectric.buildActivity(Podcast_1600807338_645c5582d2_Episode.class,
                new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getCurrentItem().uri.equals(path), 10000));
    }

    @Test
    public void theEpisodeScreenKeepsItsEpisodeWhileAnotherPodcastPlays() {
        Podcast10052_Episode episode = openFirstEpisode();
        // A playlist built from another podcast's resource arrays replaces the service's playlist.
        // Starting the play action with TRACK_INDEX 2 should play that podcast's third audio url.
        Playlist otherList = new Playlist.PlaylistExpander("Podcast12000", "Podcast12000").expand(
                app.getResources().getStringArray(R.array.Podcast12000_track_files),
                app.getResources().getStringArray(R.array.Podcast12000_track_titles),
                app.getResources().getStringArray(R.array.Podcast12000_track_descriptions),
                app.getResources().getStringArray(R.array.Podcast12000_track_types)).build();
        service.setPlaylist(otherList);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2));
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getCurrentItem().uri.equals(StubServer.audioUrl("Podcast12000", 3)), 10000));
        // The open episode screen still shows episode 1 of Podcast10052, so it does not follow the
        // service's new playlist.
        assertEquals(StubServer.episodeTitle("Podcast10052", 1), text(episode.findViewById(R.id.title_text)));
    }

    @Test
    public void repeatDecidesWhatFollowsTheEndOfATrack() {
        // With single repeat, completing episode 1 restarts it on a new shadow, which
        // assertNotSame confirms. With repeat all, completing episode 3 wraps to episode 1. With
        // repeat off, completing episodes 1, 2 and 3 in turn leaves the service stopped.
        options(list, R.id.repeat_mode_single);
        contextMenu(MENU_PLAY, 0);
        ShadowMediaPlayer once = playing(1);
        once.invokeCompletionListener();
        assertNotSame(once, playing(1));

        options(list, R.id.repeat_mode_all);
        contextMenu(MENU_PLAY, 2);
        playing(3).invokeCompletionListener();
        ShadowMediaPlayer first = playing(1);

        options(list, R.id.repeat_mode_off);
        first.invokeCompletionListener();
        playing(2).invokeCompletionListener();
        playing(3).invokeCompletionListener();
        assertTrue(host.runUntil(() -> service.isStopped(), 5000));
    }

    @Test
    public void anEpisodePlayedToItsEndStartsOverNextTime() {
        Podcast10052_Episode episode = openFirstEpisode();
        contextMenu(MENU_PLAY, 0);
        playing(1);
        // A drag to 100 ms before the end is expected to move playback on to episode 2. Replaying
        // episode 1 after the stop must then start below 1000, because a finished episode keeps no
        // saved position.
        drag((SeekBar) episode.findViewById(R.id.seekbar), StubServer.MP3_DURATION_MS - 100);
        playing(2);
        options(list, R.id.stop);
        contextMenu(MENU_PLAY, 0);
        assertTrue(playing(1).getCurrentPositionRaw() < 1000);
    }

    @Test
    public void anEpisodeThatCannotBeLoadedShowsTheError() {
        // The adapter's item 2 is edited in place to a missing url, and the shadow is told to
        // throw IOException when that source is set. Playing row 2 therefore fails while loading.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        item.uri = StubServer.BASE_URL + "/audio/Podcast10052/404.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("HTTP 404"));
        contextMenu(MENU_PLAY, 2);
        assertTrue(host.runUntil(() -> last("ERROR") != null, 5000));
        // The expected message is formatted from the item's title and uri. It must match the ERROR
        // broadcast and the list's track title, and the service must end up stopped.
        String message = app.getString(R.string.error_loading_audio_file, item.title, item.uri);
        assertEquals(message, last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(message, text(list.findViewById(R.id.track_title)));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationShowsTheEpisodeOnTheAudioChannel() {
        contextMenu(MENU_PLAY, 0);
        playing(1);
        // The foreground notification must use the app's audio channel and carry the episode
        // title. After stop, the service must also leave the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(StubServer.episodeTitle("Podcast10052", 1), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        contextMenu(MENU_STOP, 0);
        assertTrue(host.runUntil(() -> service.isStopped(), 5000));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
