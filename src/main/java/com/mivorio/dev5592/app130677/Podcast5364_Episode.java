/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download or delete its audio. Two bound services do the work: the audio player service for
 * playback state and position, and the audio cache service for download state, saved resume
 * positions and cached files. Both connections are made in onStart and released in onStop. Three
 * local broadcast receivers, registered in onStart, route player, downloader and cache events back
 * into the screen, and most of them drop events whose URL is not the shown track. showTrack fills
 * the views for one track index and then resyncs status, seek bar, menu and buttons from whichever
 * services are bound.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast5364_Episode extends MivorioActivity {
    /**
     * Looks the seek bar up once and keeps it in the seekBar field. onStop clears that field, so
     * the first call after a restart looks it up again. Callers that go on to use seekBar directly
     * depend on this call having filled the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state for the URL when it reports one, and the given default
     * otherwise. For example, while playing a file the cache reports as DOWNLOADED, the result is
     * DOWNLOADED. With no cache service bound, or when the cache answers NONE, the caller's
     * default (such as PLAYING or STOPPED) comes back unchanged.
     */
    private CacheState resolveCacheState(String fileUrl, CacheState defaultState) {
        CacheState cacheState = CacheState.NONE;
        if (audioCacheService != null) cacheState = audioCacheService.getState(fileUrl);
        // NONE means the cache has no entry to offer, so it never replaces the caller's default.
        if (cacheState != CacheState.NONE) defaultState = cacheState;
        return defaultState;
    }

    /**
     * Stores the color in tintColor, then paints the play and pause icons and five text views with
     * it. Passing -1 asks for the toolbar theme's text color instead. If that theme attribute
     * cannot be resolved, tintColor keeps its previous value, and that value is reapplied to the
     * views.
     */
    private void applyTintColor(int color) {
        // -1 means: take the text color from the toolbar theme
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the toolbar_theme attribute is not set, so there is no
            // theme to read a color from.
            if (themeId != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeId));
                tintColor = color;
            }
        } else tintColor = color;
        // Any of these views may be absent from the inflated layout, so each lookup is
        // null-checked before it is tinted.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(tintColor);
    }

    /**
     * Handles the cache service's local broadcasts. Every action except LOADED is acted on only
     * when its URL extra equals the shown track's URL. Each handled action refreshes the download,
     * cancel and delete menu items, and most of them also rewrite the status line.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED reports that a cache index file has been read. Only the two file names this
            // screen selects in onStart and cacheConnection can change what its menu should show.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (cacheFileName != null) {
                    // The two equals results are OR-ed, so a match on either name is enough to
                    // refresh the menu.
                    boolean applicable = cacheFileName.equals("audio_cache.dat");
                    applicable |= cacheFileName.equals("Podcast5364_cache.dat");
                    if (applicable) updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // A missing or empty URL is rejected before the comparison. getCurrentFileUrl
                // returns an empty string when no track is shown, so a broadcast can never match a
                // screen with no track.
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    // A finished download, or one the cache already held, ends the progress bar.
                    // The menu then swaps download and cancel for delete.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);

                    // Update audio cache
                    if ((fileUrl != null) && (audioCacheService != null) && (playlist != null)) {
                        // Keeps the player's current position together with the new DOWNLOADED
                        // state. If no player is on this track, the position stays -1 and only the state
                        // is written.
                        int currentPosition = -1;
                        // isPlayingThisTrack is true only with a non-null audioService holding
                        // this playlist on this track, so getPosition is called only on a bound
                        // player.
                        if (isPlayingThisTrack()) currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            // Writing position and state in one call keeps the resume point stored
                            // with the new DOWNLOADED entry.
                            audioCacheService.setProgressAndState(fileUrl, currentPosition, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fileUrl, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    // DELETED first shows a temporary deleted message. The delayed task below
                    // replaces it 4500 ms later.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The delayed task recomputes the status from the situation at the time it
                    // runs: PLAYING or PAUSED when the player reports that, otherwise the cache's
                    // state for the URL. If the user has moved to another track in those 4.5
                    // seconds, getCurrentFileUrl gives the new track's URL, so the restored status
                    // belongs to the track then on screen.
                    if (handler != null) handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) updateStatusText(CacheState.PLAYING);
                                else if (audioService.isPaused()) updateStatusText(CacheState.PAUSED);
                                else if (audioCacheService != null) {
                                    String fileUrl = getCurrentFileUrl();
                                    CacheState state = audioCacheService.getState(fileUrl);
                                    updateStatusText(state);
                                }
                            } else if (audioCacheService != null) {
                                String fileUrl = getCurrentFileUrl();
                                CacheState state = audioCacheService.getState(fileUrl);
                                updateStatusText(state);
                            }
                            updateMenuItems();
                        }
                    }, 4500L);
                    // The toast appears at once, while the status line still shows the deleted
                    // message.
                    Toast.makeText(Podcast5364_Episode.this,
                        context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A non-empty error text from the service is shown inside the error_message
                    // string. A missing or empty one falls back to the generic description of the
                    // ERROR state.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries its URL under the FILE extra rather than FROM_URI. It
                // carries the new state as the name of a CacheState constant.
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (stateName != null) {
                        // Enum valueOf throws IllegalArgumentException for a name that matches no
                        // CacheState constant. The null check above covers only a missing extra.
                        CacheState state = CacheState.valueOf(stateName);
                        updateStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns the downloader's progress, cancel and error broadcasts for the shown track into status
     * text and the download progress bar. Broadcasts for any other URL are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    // Both byte counts default to 0 when the extra is missing. A total of 0 or
                    // less means the size is unknown, and that selects the bytes-only message
                    // further down.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
                    if (totalBytes > 0L) {
                        String statusMessage = TimeFormatter.formatProgress(
                                context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);

                        // ProgressBar takes int max and progress values, so both long byte counts
                        // go through the same TimeFormatter.toProgressUnits conversion before they
                        // are applied.
                        int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
                        int totalUnits = TimeFormatter.toProgressUnits(totalBytes);

                        // The bar is looked up on first use and kept in downloadProgress for later
                        // broadcasts.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            // The bar hides itself once progress reaches the total. For example,
                            // 250 of 500 units keeps it VISIBLE, and 500 of 500 makes it GONE.
                            downloadProgress.setVisibility((progressUnits < totalUnits) ?
                                View.VISIBLE : View.GONE);
                        }
                    } else {
                        // When the size is unknown, only the amount received so far is reported.
                        // The progress bar is left as it was.
                        String statusMessage = TimeFormatter.formatBytes(
                            context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }
                    // This runs on every progress broadcast. updateMenuItems invalidates the menu
                    // only when some item's visibility actually flips, so repeated progress
                    // broadcasts do not rebuild the menu each time.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheState.CANCELLED);
                    // A cancelled download removes the progress bar at once, whatever value it had
                    // reached.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    // After an error the bar is hidden and the menu is recomputed, so the download
                    // item can be offered again when the cache state allows it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * A static flag shared by every instance of this screen. When false, it suppresses the
     * download entries in the context menu and hides all three cache items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * This Handler is created along with the activity on the main thread, so the delayed status
     * restore after DELETED runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * A static helper shared across instances. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    /**
     * Set by audioConnection once the binder resolves, and cleared in onStop or on disconnect.
     * While it is null, every player-dependent branch in this screen is skipped.
     */
    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected and onStop or a disconnect.
     */
    private boolean audioConnected;
    /**
     * Set whenever bindService is called and cleared only in onStop. Together with audioConnected,
     * it tells onStart not to bind a second time and tells onStop that unbindService is owed.
     */
    private boolean audioBindPending;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;

    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * The cache service's counterpart to audioService, set by cacheConnection and cleared in
     * onStop or on disconnect.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound and cacheBindPending play the same roles for the cache connection that
     * audioConnected and audioBindPending play for the player.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Each of the three receiver fields stays null while unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field again.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Holds the last toolbar color received from onToolbarSwatchReady. The same color is applied
     * to the controls strip and the episode header.
     */
    private int toolbarColor;
    /**
     * The tint in effect until applyTintColor replaces it. It is also what gets reapplied when a
     * -1 request finds no theme color.
     */
    private int tintColor = -536870913;

    /**
     * These four references come from onCreateOptionsMenu. Each stays null until the menu is first
     * created, which is why every method that toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up on first use by the downloader receiver or hideDownloadProgress, then reused.
     */
    private ProgressBar downloadProgress;

    /**
     * The blinker's task applies the current value and then flips it, so consecutive ticks
     * alternate the time text between visible and invisible.
     */
    private boolean timeBlinkVisible;

    // Toggles the current time display on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is filled only by setCurrentTime. Until then a tick changes nothing,
            // and the flag does not flip either.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Single shared listener instances let updatePlayPauseButtons swap buttonsView's click handler
     * between play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * -1 until onCreate resolves it from the activity list. showTrack uses it to name the podcast
     * in its analytics event.
     */
    int podcastId = -1;
    private Playlist playlist;
    /**
     * Index into the playlist of the episode on screen, or -1 when none is shown. It is saved
     * under the "Track" key in instance state. Every URL lookup and every test of whether the
     * player is on this episode compares against it.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareItem = true;
    private LocalBroadcastManager broadcastManager;

    /**
     * The default play mode, reloaded from PodcastPreferences in every onStart. For a remote file
     * not yet cached, STREAM plays it directly, while any other mode makes playWithPlayerType
     * download it first with autoplay.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast5364_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LocalBroadcastManager is fetched before any receiver is registered, because onStart
        // and onStop both use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast5364_activity_title);

        // Inflate the Controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is filled with the episode_controls layout. With NO_ID as the inflated
        // id, the inflated root keeps the id it has in its own layout. If inflation yields no
        // view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not already set. Registering them for a context menu
        // makes a long press open onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // buttonsView's click handler is assigned later, by updatePlayPauseButtons. Here it is
        // only registered for the long-press menu.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Resolves this podcast's position in the app's activity list once per instance. A value
        // already set is kept.
        if (podcastId == -1) podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast5364");

        // Restore current track index if we have it
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. onSaveInstanceState always writes
            // "Track", so a restored value may legitimately be -1.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) showTrack(trackIndex);
        }

        // Show the track from the intent if no track index was restored
        if ((playlist != null) && (trackIndex == -1)) {
            Intent restoreIntent = getIntent();
            if (restoreIntent != null) {
                // TRACK_INDEX is the launch intent's choice of episode. -1 stands for none.
                int track = restoreIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast5364_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // A banner is requested into contentAdLayout now. onDelayedAdLoad requests one again
        // later.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Uses the toolbar theme's text color until onToolbarSwatchReady supplies a color taken
        // from the toolbar itself.
        applyTintColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner request is repeated in the same layout when the base class signals a delayed
        // ad load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 means no swatch color is available, so the existing backgrounds
        // are kept. The text color is still forwarded, where -1 again means use the theme color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
            LinearLayout layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);
        }
        applyTintColor(textColor);
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when navHelper reports the parent reachable for the
        // material style.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling, so back always closes this screen even if the
        // base class would otherwise handle the key differently.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles the player's local broadcasts. STATE_CHANGED and POSITION_CHANGED update the
     * controls only when they concern the episode on screen. TRACK_CHANGED may move the screen to
     * a new track, and ERROR marks the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                // The player type defaults to 0 when the extra is missing. Only type 2 counts as
                // this screen's player, which is the value playWithPlayerType and audioConnection
                // assign.
                int player = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // All of these must hold: player type 2, a playlist whose current index is the
                // shown track, and a broadcast item that isSameAs the playlist's current item. Any
                // other state change resets the controls to a stopped look in the else branch.
                if ((player == 2) &&
                    (playlist != null) && (item != null) &&
                    (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws when the state name is null or matches no PlaybackState
                    // constant.
                    PlaybackState playbackState = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        showCurrentTime();
                        String fileUrl = getCurrentFileUrl();
                        // While playing, the status prefers the cache's state for the file. For
                        // example, a downloaded file shows its DOWNLOADED description instead of
                        // PLAYING.
                        CacheState cacheState = resolveCacheState(fileUrl, CacheState.PLAYING);
                        updateStatusText(cacheState);
                    } else if (playbackState == PlaybackState.Paused) {
                        // Paused makes the current time blink until a later Playing, Stopped or
                        // Preparing state calls showCurrentTime.
                        blinkCurrentTime();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        showCurrentTime();
                        String fileUrl = getCurrentFileUrl();
                        CacheState cacheState = resolveCacheState(fileUrl, CacheState.STOPPED);
                        updateStatusText(cacheState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        showCurrentTime();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if ((currentItem != null) && currentItem.isRemote()) {
                                // Buffering is shown only for a remote item that is not yet
                                // downloaded. With no cache service bound, any remote item counts
                                // as not downloaded.
                                boolean preparing = (audioCacheService == null) || !audioCacheService.isDownloaded(currentItem.uri);
                                if (preparing) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Playback moving to this track can change whether "go to current track"
                    // should be offered, so it is recomputed here.
                    if (playbackState == PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // A state change for another player type or another track leaves this screen
                    // showing play, 0:00 and a steady time text.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // isCurrentFile rejects a null or empty URL, so position updates without a file
                // extra are ignored.
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // getSeekBar above has just filled the seekBar field used here.
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.formatMillis(position);
                        setCurrentTime(currentTime);
                    }
                    // Every position broadcast also becomes the file's saved resume point, which
                    // restoreSeekProgress reads back later.
                    if (audioCacheService != null) audioCacheService.setProgress(fileUrl, position);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // The screen follows the player to a new track only when the player holds this
                // screen's playlist. The index is not range-checked here, but showTrack ignores an
                // index with no item.
                if (track != trackIndex && isPlaylistActive()) showTrack(track);
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error status is shown only while a player is bound, and the URL is not
                // checked.
                if (audioService != null) updateStatusText(CacheState.ERROR);
            }
        }
    }

    /**
     * Exactly one of play or pause is visible at a time. Tapping the whole buttons area triggers
     * the opposite of the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays with the preferred mode loaded in onStart, and then logs a play event under
            // the episode category.
            playWithPlayerType(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast5364");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pausing acts only when the player is on this screen's playlist and track, as
            // pausePlayback checks.
            pausePlayback();
        }
    }

    /**
     * Starts the shown track. A local file or asset plays at once. A live stream takes no branch.
     * A remote file needs the cache service: if cached it plays from there; if not and the mode is
     * STREAM, it streams; otherwise, if its state allows, a download with autoplay is queued.
     * Playing sends a PLAY intent carrying the track index, type 2 and the seek bar position.
     */
    private void playWithPlayerType(PlayerType playerType) {
        if (playlist != null) {
            // An index outside the playlist does nothing at all.
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // The player is given this playlist and marked as type 2 before the PLAY
                    // intent. That way its later state broadcasts pass AudioServiceReceiver's type
                    // check.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        // The resume point is read from the seek bar. For example, progress 90000
                        // starts playback 1:30 in, and the same value is stored in the cache as
                        // the file's position.
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekTo);
                        // The status is set ahead of the service's reply. The next STATE_CHANGED
                        // broadcast replaces it.
                        updateStatusText(CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (!item.isLiveStream()) {
                        if (item.isRemote()) {
                            if (audioCacheService != null) {
                                boolean isInCache = audioCacheService.isDownloaded(item.uri);
                                if (isInCache) {
                                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                                    audioCacheService.setProgress(item.uri, seekTo);
                                    // For a cached file, STREAMING is shown only when the player
                                    // is already streaming this same file. Otherwise PLAYING is
                                    // shown.
                                    boolean state = (audioService != null) &&
                                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                                    updateStatusText(state ? CacheState.STREAMING : CacheState.PLAYING);
                                    startAudioService(intent);
                                } else if (playerType == PlayerType.STREAM) {
                                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                                    audioCacheService.setProgress(item.uri, seekTo);
                                    // Streaming is the reverse: PLAYING is shown when the player
                                    // is already playing this file from a local copy, and
                                    // STREAMING otherwise.
                                    boolean state = (audioService != null) &&
                                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                                    updateStatusText(state ? CacheState.PLAYING : CacheState.STREAMING);
                                    startAudioService(intent);
                                } else if (isDownloadable(item.uri)) {
                                    String url = item.uri;
                                    if ((url != null) && (url.length() > 0)) {
                                        // A download needs external storage. Without it, only a
                                        // toast is shown.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            int seekTo = getSeekPosition();
                                            audioCacheService.setProgress(item.uri, seekTo);
                                            boolean autoPlay = true;
                                            // The true argument asks the cache service to start
                                            // playback when the download completes. A false return
                                            // means the download could not be started and is
                                            // reported with a toast.
                                            if (!audioCacheService.download(url, autoPlay))
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } else {
                                // A remote file cannot be checked or fetched without the cache
                                // service, so only a toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        if (audioService != null) {
            // Pausing is guarded by the same conditions as isPlayingThisTrack, so the pause never
            // hits a track this screen does not own.
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                if (audioCacheService != null) {
                    String fileUrl = getCurrentFileUrl();
                    // PAUSED is recorded in the cache before the PAUSE action is sent, so the
                    // cache state already reflects the pause when the player's broadcast arrives.
                    audioCacheService.setState(fileUrl, CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the bar is missing. showTrack sets
     * the bar's max to the duration in seconds times 1000.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) return seekBar.getProgress();
        return 0;
    }

    /**
     * Stops any blinking and forces the time visible, so a tick cannot leave the text hidden.
     * Nothing changes while currentTimeText has not been looked up yet.
     */
    private void showCurrentTime() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts toggling the time text on each blinker tick. It is used while the shown track is
     * paused.
     */
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Displays the playlist item at the given index. An index with no item leaves everything
     * untouched, including trackIndex. Otherwise it fills the title, position, date, description
     * and artist views, then refreshes status, progress bar, duration, seek position, menu and
     * play buttons from the services, and logs the view.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                this.trackIndex = track;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if ((item.date != null) && (item.date.length() > 0)) {
                    // If DateParser cannot parse the string, the raw date text is shown as it is.
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        // Produces a phrase relative to now, with minute resolution at finest and
                        // abbreviated units and month names.
                        CharSequence dateString = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = dateString.toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) textView.setText(title);
                textView = (TextView)findViewById(R.id.track_text);
                String trackText = "";
                if ((trackIndex != -1) && (playlist != null)) {
                    // x_of_y takes the 1-based position and the playlist size. For example,
                    // trackIndex 2 in a playlist of 10 items gives 3 and 10.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                textView = (TextView)findViewById(R.id.date_text);
                // The date row is hidden when the date is missing or empty.
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A missing description shows the no_description text instead of leaving the
                    // previous track's text in place.
                    textView.setText((description != null) ? description : getString(R.string.no_description));
                }
                textView = (TextView)findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                String artists = item.artist;
                // The artist heading, divider line and text are shown or hidden together, so no
                // orphan heading appears when there is no artist.
                if (artists != null && artists.length() > 0) {
                    if (textView != null) textView.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artists);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) textView.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                updateStatusFor(item.uri);
                // The progress bar is kept only while the cache reports DOWNLOADING. With no cache
                // service bound, getCacheState returns NONE and the bar is hidden.
                boolean hideDownloadProgressBar = getCacheState(item.uri) != CacheState.DOWNLOADING;
                if (hideDownloadProgressBar) hideDownloadProgress();
                // item.duration is in seconds and the bar works in milliseconds. For example, 1800
                // s gives a max of 1,800,000. A zero duration leaves the old max in place until
                // updateSeekBar takes the player's duration.
                if (item.duration > 0) {
                    String totalTimeText = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(totalTimeText);
                    if (getSeekBar() != null) this.seekBar.setMax(item.duration * 1000);
                }
                // The bar is reset before the saved position is restored. A track without a saved
                // position therefore starts at 0:00 instead of keeping the previous track's
                // position.
                resetSeekBar();
                restoreSeekProgress(item.uri);
                updateGotoCurrentItem();
                updateMenuItems();
                // This runs last, so the player's live state overrides the saved position whenever
                // the player holds this track.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                String playlistName = AppUtils.getActivityName(this, podcastId);
                Analytics.trackEvent("Podcast (" + playlistName + ")", "Show Track", title);
            }
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex. The broadcast handlers compare against this value.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    /**
     * A null or empty URL is never the current file, even when no track is shown and
     * getCurrentFileUrl also returns an empty string.
     */
    private boolean isCurrentFile(String fileUrl) {
        if ((fileUrl != null) && (fileUrl.length() > 0)) {
            String currentUrl = getCurrentFileUrl();
            return fileUrl.equals(currentUrl);
        }
        return false;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own description from
     * CacheState.
     */
    private void updateStatusText(CacheState cacheState) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if ((cacheState == CacheState.STOPPED) || (cacheState == CacheState.READY)) {
                statusText.setText("");
            } else {
                CharSequence message = cacheState.getDescription(this);
                statusText.setText(message);
            }
        }
    }

    /**
     * Returns NONE when the cache service is not bound, which callers treat as "no cached state".
     */
    private CacheState getCacheState(String fileUrl) {
        return (audioCacheService != null) ? audioCacheService.getState(fileUrl) : CacheState.NONE;
    }

    /**
     * Leaves the status line unchanged when the cache service is not bound.
     */
    private void updateStatusFor(String fileUrl) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(fileUrl);
            updateStatusText(cacheState);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Applies the cache's saved position for the file. Only a value above 0 is applied, so 0 or a
     * missing entry leaves the bar where it is.
     */
    private void restoreSeekProgress(String fileUrl) {
        if (audioCacheService != null) {
            int lastSeekPosition = audioCacheService.getProgress(fileUrl);
            if (lastSeekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(lastSeekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(lastSeekPosition));
                }
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(text);
    }

    /**
     * "Go to current track" is visible when a player is bound, a track is shown, the player holds
     * this playlist, and the playlist's current index is not the shown track. The menu is
     * invalidated only when that visibility flips.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean newVisible = (audioService != null) && (trackIndex != -1) &&
                isPlaylistActive() && !isCurrentTrack();
            if (visible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares against the playlist's own current index, not the player's, so it answers correctly
     * even with no player bound.
     */
    private boolean isCurrentTrack() {
        return !(playlist == null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the bound player holds a playlist that isSamePlaylist reports as this screen's
     * one.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the player's currentTrackIndex must also equal the shown
     * track.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * QUEUED or DOWNLOADING both count. With no cache service bound, the answer is false.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(fileUrl);
            return (cacheState == CacheState.QUEUED) ||
                    (cacheState == CacheState.DOWNLOADING);
        }
        return false;
    }

    /**
     * Counts only DOWNLOADING, not QUEUED.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(fileUrl);
            return (cacheState == CacheState.DOWNLOADING);
        }
        return false;
    }

    /**
     * A file can be downloaded unless it is queued, downloading, downloaded or playing. States
     * such as NONE, CANCELLED or ERROR allow it. With no cache service bound, nothing is
     * downloadable.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(fileUrl);
            return !((cacheState == CacheState.QUEUED) ||
                    (cacheState == CacheState.DOWNLOADING)) &&
                (cacheState != CacheState.DOWNLOADED) &&
                (cacheState != CacheState.PLAYING);
        }
        return false;
    }

    /**
     * Starts the player with the intent and, if not yet connected, binds with the same intent.
     * audioConnection then refreshes the seek bar once the binder arrives. When the player is
     * already connected, the seek bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Recomputes the visibility of download, cancel and delete, and invalidates the menu only if
     * some item changed. Download needs a remote, uncached file whose state allows downloading.
     * Cancel needs a remote, uncached file that is DOWNLOADING. Delete needs a cached file. With
     * no cache service bound or no playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String fileUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null) && currentItem.isRemote() &&
                    !audioCacheService.isDownloaded(fileUrl);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(fileUrl);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(fileUrl);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isDownloaded(getCurrentFileUrl());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        } else {
            // This branch only hides items that are currently visible, so nothing is invalidated
            // when they were already hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) supportInvalidateOptionsMenu();
    }

    /**
     * Matches the controls to the player's present state when a track is shown. This mirrors the
     * state-changed broadcast but asks the player directly. Nothing happens while no player is
     * bound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean ourTrack = isPlayingThisTrack();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            // When the player is elsewhere, this screen shows play and a steady time text, and no
            // status is changed.
            if (!ourTrack) {
                showCurrentTime();
                return;
            }
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                showCurrentTime();
                String fileUrl = getCurrentFileUrl();
                CacheState cacheState = resolveCacheState(fileUrl, CacheState.PLAYING);
                updateStatusText(cacheState);
            } else if (state == PlaybackState.Paused) {
                blinkCurrentTime();
                updateStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                // A stopped track is reset to 0:00 and then given its saved resume point back, so
                // the bar shows where playback would continue.
                restoreSeekProgress(getCurrentFileUrl());
                showCurrentTime();
                String fileUrl = getCurrentFileUrl();
                CacheState cacheState = resolveCacheState(fileUrl, CacheState.STOPPED);
                updateStatusText(cacheState);
            } else if (state == PlaybackState.Preparing) {
                showCurrentTime();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) && currentItem.isRemote()) {
                        boolean preparing = (audioCacheService == null) || !audioCacheService.isDownloaded(currentItem.uri);
                        if (preparing) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on every call. When the player is bound, it sets the max,
     * progress and time texts, installs the drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingThisTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);
            // When the player is prepared on this track, its duration and position drive the bar.
            // While it is playing, progressUpdater is scheduled to run again in a second.
            if (audioService.isPrepared() && playingThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int length = audioService.getDuration();
                // A duration of 0 or less is shown as 0:00 rather than formatted.
                setTotalTime((length > 0) ? TimeFormatter.formatMillis(length) : "0:00");
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                // Otherwise the bar shows the cache's saved resume point for the track, or 0:00
                // when there is none.
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (currentItem != null)) {
                    int progress = audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. Only changes made by the user act, so the
            // setProgress calls in this screen do not loop back into seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);

                        // Seek the player if it holds this track
                        if (playingThisTrack) audioService.seekTo(progress);

                        // Show the chosen time
                        String proposedTime = TimeFormatter.formatMillis(progress);
                        setCurrentTime(proposedTime);

                        // Push position to audio cache
                        if (audioCacheService != null) audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            });
            // Pause is shown only when the player is playing this screen's playlist on this track.
            boolean play = audioService.isPlaying() && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            play &= (audioService.currentTrackIndex == trackIndex);
            updatePlayPauseButtons(play);
        }
    }

    /**
     * Moves the bar to the player's position every second while this track plays. Once the player
     * is paused it updates one last time and does not reschedule, so the loop ends by itself. A
     * non-positive position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playlistActive && (audioService.currentTrackIndex == trackIndex);
                    if (playingThisTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The time text is reset to 0:00 even when the seek bar cannot be found.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Looks the text view up on first use and keeps it. The blinker uses the same field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Adds an item only when the menu has no item with that id yet, so each id appears at most
     * once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null) && currentItem.isRemote() &&
                    !audioCacheService.isDownloaded(getCurrentFileUrl());
            if (downloadable) {
                if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamable = true;
                String fileUrl = getCurrentFileUrl();
                if (audioCacheService != null) {
                    CacheState cacheState = audioCacheService.getState(fileUrl);
                    streamable &= (cacheState != CacheState.STREAMING) &&
                            (cacheState != CacheState.DOWNLOADING) &&
                            (cacheState != CacheState.DOWNLOADED) &&
                            (cacheState != CacheState.PLAYING) &&
                            (cacheState != CacheState.PAUSED);
                }
                if (streamable) addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingThisTrack()) {
                    // Pause is offered only while the player is playing this track. Stop is
                    // offered while it is playing or paused.
                    if (audioService.isPlaying()) addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // This branch covers local files, assets, files already cached, and cases with no
                // shown item.
                if (audioService != null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack()) {
                        if (audioService.isPlaying()) addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // With no player bound, isPlayingThisTrack is false, so the first test
                    // short-circuits and Play is always offered.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind needs a seek bar past 0. The field is null after onStop until a lookup fills
            // it again.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that break (download-and-play, stream and play) fall through to the analytics call
        // after the switch. The others return directly.
        int id = item.getItemId();
        switch (id) {
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Takes the next code from RequestCodes for the PendingIntent that will
                        // play this track when the download is done.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast5364.createPlayPendingIntent(
                            this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, intent);
                        } else {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD action, with autoplay on and the play PendingIntent
                            // attached.
                            Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                            service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
                            startService(service);
                        }
                        break;
                    }
                }
                // Without a playlist or a shown item, the item counts as handled but nothing is
                // logged.
                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    // A plain download with autoplay off. It goes through the bound service when
                    // available, or as a DOWNLOAD action otherwise.
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;
            }
            case 14: {
                // Forces streaming regardless of the preferred play mode.
                playWithPlayerType(PlayerType.STREAM);
                break;
            }
            case 15: {
                playWithPlayerType(playerType);
                break;
            }
            case 16: {
                if (isPlayingThisTrack()) pausePlayback();
                return true;
            }
            case 17: {
                // Stop is sent only while the player holds this playlist, whatever track it is on.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Seeks the player to 0 and clears the saved position of the playlist's current item.
            // The seek bar is reset only when the player is on the shown track.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(service);
                }
                return true;
            }
            default: return super.onContextItemSelected(item);
        }
        // Logs a play event for the cases that broke out of the switch.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast5364");
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast5364_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) playlist = currentPlaylist;
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) showTrack(newTrack);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                // "Go to current track" is shown when the player holds this playlist and the
                // playlist's current index is set and differs from the shown track.
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(playlistActive &&
                    (currentTrackIndex != -1) &&
                    (currentTrackIndex != trackIndex)
                );
            } else gotoCurrentItem.setVisible(false);
        }
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isDownloaded(fileUrl);
            if (downloadItem != null) downloadItem.setVisible(downloadable && isDownloadable(fileUrl));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null) deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and preferences break out of the switch to start the activity built in intent. All
        // other items return directly.
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    service.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent service = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFileUrl());
                    startService(service);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.share: {
                // Builds "title (details) uri", where details are the artist, album and formatted
                // date that are present, separated by commas. For example, title T with artist A,
                // no album and an unparseable date gives "T (A) " followed by the URI.
                String shareText = "";
                // The activity title is shared only when there is no playlist. With a playlist but
                // no item at trackIndex, the shared text is empty.
                String trackName = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean haveArtist = (artist != null) && (artist.length() > 0);
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean havePubDate = (pubDate != null) && (pubDate.length() > 0);
                        if (haveArtist || haveAlbum || havePubDate) {
                            String details = title + " (";
                            String timeString;
                            Date date;
                            if (haveArtist) {
                                details += artist;
                                if (haveAlbum) details += ", " + album;
                                if (havePubDate) {
                                    // A date that DateParser cannot parse is left out of the
                                    // details.
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        timeString = DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                        details += ", " + timeString;
                                    }
                                }
                            } else if (haveAlbum) {
                                details += album;
                                if (havePubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        timeString = DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                                        details += ", " + timeString;
                                    }
                                }
                            } else if (havePubDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    timeString = DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                                    details += timeString;
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + currentItem.uri;
                    }
                    trackName = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackName));
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the playlist's current track. A -1 index, or no playlist at all,
                    // produces a toast instead.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown track so onCreate can read it back under "Track". A value of -1 means
        // none.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) playlist = Podcast5364_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A track already shown is redrawn. Otherwise the launch intent's TRACK_INDEX is used,
            // and -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent restoreIntent = getIntent();
                if (restoreIntent != null) {
                    int track = restoreIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) showTrack(track);
                }
            }
        }

        // Bind to AudioService
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds at most once per start. The player is only bound here, not started, and
        // BIND_AUTO_CREATE creates it if needed.
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            Intent startService = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // The START intent marks the player type as 2, the same value playback uses.
            startService.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to Audio Cache Service
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent startCache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so as a started service it keeps
            // running after onStop unbinds. BIND_IMPORTANT raises the service's priority while
            // bound.
            startService(startCache);
            bindService(startCache, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // If already bound, the cache is pointed at the same index files that cacheConnection
            // selects.
            if (cacheBound && (audioCacheService != null)) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast5364_cache.dat");
            }
        }

        // Register AudioService Receivers
        if (audioReceiver == null) {
            // All receivers register with the local broadcast manager, so they see only this app's
            // in-process broadcasts, and only between onStart and onStop.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register File Download Receivers
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) broadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }

        // Register AudioCacheService Receivers
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            //noinspection ConstantConditions
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // With no player bound yet, this only looks up the seek bar. The player-dependent part
        // runs again from audioConnection.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before it is unbound, while audioCacheService still refers to
        // it.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // unbindService is called only when a bind was attempted. Clearing the flags lets the next
        // onStart bind again.
        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled, so the next onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached view references are dropped, so the next use looks them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blinker so it no longer toggles the time text once the activity is destroyed.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * Receives the player service. If this screen has a playlist, it reconciles it with the
     * player's. If not, it adopts the player's playlist when that belongs to this activity.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. If that is empty, the connection is not
            // marked as made.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;

            audioConnected = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A player with no playlist takes this screen's. A player with the same playlist
                // lends its instance, so indices and state are shared. A different playlist is
                // replaced only when the player is not preparing, playing or paused, so active
                // playback of another podcast is left alone.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else if ((currentPlaylist.playbackState != PlaybackState.Preparing) &&
                    (currentPlaylist.playbackState != PlaybackState.Playing) &&
                    (currentPlaylist.playbackState != PlaybackState.Paused)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu is rebuilt so "go to current track" and the cache items reflect
                // the new player.
                supportInvalidateOptionsMenu();

                // Blink the time if this track is the paused one
                if (audioService != null) {
                    // If the player is paused on the track shown here, the time text starts
                    // blinking, just as a paused state broadcast would do.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        boolean paused = audioService.state == PlaybackState.Paused;
                        if (paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                                blinkCurrentTime();
                            }
                        }
                    }
                }
            } else {
                // With no playlist yet, the player's playlist is adopted when it is non-empty, has
                // player type 2, and is owned by this activity, by exact class name or by the
                // class name containing the owner name. The player's current track is then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast5364_Episode.this.getClass().getName();
                        boolean playlistNamesMatch = activityClassName.equals(currentPlaylist.activityClassName);
                        playlistNamesMatch |= activityClassName.contains(currentPlaylist.ownerName);
                        if (playlistNamesMatch) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes the player-dependent branches fall back to their unbound
            // behavior.
            audioConnected = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        // Receives the cache service, selects its index files, and refreshes the status line and
        // menu for the shown track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set even when the binder's reference is empty. In that case the rest
            // of the setup is skipped.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast5364_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String fileUrl = currentItem.uri;
                        updateStatusFor(fileUrl);
                        // The saved position is restored when no player is bound, or when the
                        // player is not on this playlist and track. Otherwise the live position
                        // from the player takes precedence.
                        boolean restoreSeek = audioService == null;

                        // Restore the saved position unless the player holds this track
                        if (!restoreSeek) {
                            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                            restoreSeek = !playlistActive || (audioService.currentTrackIndex != trackIndex);
                        }
                        if (restoreSeek) {
                            restoreSeekProgress(fileUrl);
                        }
                    }
                    // The menu is refreshed once the cache state for the shown track is known.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes cache-dependent menu items hide and cache lookups
            // return NONE.
            cacheBound = false;
            audioCacheService = null;
        }
    };
}
