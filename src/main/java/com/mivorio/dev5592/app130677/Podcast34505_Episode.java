/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for downloads and stored resume positions, and it registers
 * three local broadcast receivers that feed state, position, download and cache events back into
 * the UI. onStop unbinds both services and removes the receivers. currentTrackIndex is the track
 * on screen, and playlist may be the very object the audio service holds, so most checks compare
 * the two to decide whether live playback belongs to this screen. UI refreshes go through
 * showTrack, syncWithService, updateSeekBar and updateMenuItems, and seek positions are kept in
 * the cache service so a track resumes where it was left.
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

import java.util.Date;

public class Podcast34505_Episode extends MivorioActivity {

    /**
     * One checker shared by every instance of this activity, since the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * Activity index looked up once in onCreate and used by showTrack to name the activity in
     * analytics events; -1 means not looked up yet.
     */
    int themeId = -1;

    private static final String SAVED_TRACK = "Track";

    /**
     * Static switch: when false the context menu drops its two download entries and
     * onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean canDownload = true;

    /**
     * Index of the track shown on screen; -1 until showTrack accepts an index, and saved across
     * recreation under SAVED_TRACK.
     */
    private int currentTrackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the Play context entry; onStart replaces it from
     * PodcastPreferences every time, so STREAM only holds before the first onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Main-thread handler used only to delay the status refresh after the shown file is deleted
     * from the cache.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whole buttons area; setControlVisibility swaps its click listener between play and pause.
     */
    private View controlsView;

    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu exists, so
     * every user checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Bound playback service; null until onServiceConnected and again after onStop or a
     * disconnect.
     */
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while the connection is
     * pending and onStop still unbinds if onServiceConnected never ran.
     */
    private boolean bindRequested;
    private boolean serviceConnected;
    /**
     * May be replaced by the service's own playlist object in onServiceConnected, after which
     * state such as the current index is shared with the service.
     */
    private Playlist playlist;

    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Default tint, kept until applyThemeColor gets a swatch color or resolves one from the
     * toolbar theme.
     */
    private int themeTextColor = 0xDFFFFFFF;
    /**
     * Cached view references filled lazily; onStop clears seekBar and statusTextView, and the
     * lookups find them again on demand.
     */
    private SeekBar seekBar;
    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;

    /**
     * Receivers registered in onStart and unregistered and nulled in onStop; a non-null field
     * means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Visibility the blink runnable applies next; it starts false, so the first tick hides the
     * current time and the second shows it again.
     */
    private boolean blinkOn;
    // Toggles the current time display on and off while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Obtained in onCreate; all three receivers register with it, so they only get broadcasts sent
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Swatch background applied to the controls and episode header.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int headerBackground, int textDetails) {
        // -1 means the swatch gave no background color, so the controls and header keep their
        // layout colors.
        if (headerBackground != -1) {
            toolbarColor = headerBackground;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout details = (LinearLayout)findViewById(R.id.episode_header);
            if (details != null) {
                details.setBackgroundColor(toolbarColor);
            }
        }

        // Pass the toolbar text color on to the controls; -1 falls back to the theme's color
        applyThemeColor(textDetails);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34505_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34505_activity_title);

        // Inflation has to happen before the view lookups below, otherwise they cannot see any
        // views the controls layout adds.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // A tap uses the shared click listeners, and a long press on the play, pause or buttons
        // views opens the menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Associate the play button with a context menu
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            // Associate the pause button with a context menu
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = (View) findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            // Associate the buttons view with a context menu
            registerForContextMenu(controlsView);
        }

        // The -1 check keeps a value that is already set.
        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast34505");
        }

        // Restores the shown index; onStart, which runs next, shows it once the playlist manager
        // has a loaded playlist.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt(SAVED_TRACK);

            // Update the UI
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34505_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }

        // Requests the banner now; onDelayedAdLoad asks again later.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor take the tint from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the index is saved; after recreation the playlist comes from
        // Podcast34505_PlaylistManager or from the audio service.
        savedInstanceState.putInt(SAVED_TRACK, currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to persist its state before the binding below is dropped;
        // cacheService may already be null here.
        AudioCacheService.requestSaveCache(this, cacheService);

        // onServiceDisconnected is not called for an explicit unbind, so the flags and the service
        // field are cleared here and the next onStart binds afresh.
        if (serviceConnected || bindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing seekBar also ends the one-second progressUpdater loop, because its next run
        // finds the bar null and does not repost; updateSeekBar and the lazy getters look the
        // views up again.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps an existing playlist, which may be the service's shared instance, rather than
        // reloading it from the manager.
        if (playlist == null) {
            playlist = Podcast34505_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A saved or earlier shown index wins; otherwise the intent's TRACK_INDEX is used, and
            // a missing one shows nothing.
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, so this binding alone keeps it alive;
        // the PLAYER_TYPE value 2 matches the one playWithMode sends and the receivers check.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent;
            intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after onStop unbinds;
        // when it is already bound, only the cache file selection and load are repeated.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Same two calls as in cacheServiceConnection.onServiceConnected, so the selected
            // cache files stay in step when the binding survived.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast34505_cache.dat");
        }

        // Set up audio broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up file downloader broadcast receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Set up cache broadcast receiver
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Returns at once unless the audio service is already bound; on a fresh bind
        // onServiceConnected refreshes the bar instead.
        updateSeekBar();
     }

    @Override
    public void onDestroy() {
        // Stops blinking before the activity is torn down.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent lets onStart's getIntent see the new extras; the playlist is replaced only
        // when the manager has one loaded, and a missing TRACK_INDEX keeps the current track.
        if (intent == null) {
            return;
        }
        setIntent(intent);

        Playlist loaded = Podcast34505_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
            playlist = loaded;
        }
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            showTrack(index);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Empty names never match, because getCurrentFile returns an empty string when no track is
     * shown and an empty extra must not count as that track.
     */
    private boolean isCurrentFile(final String requestedFile) {
        return (requestedFile != null && requestedFile.length() > 0 && requestedFile.equals(getCurrentFile()));
    }

    /**
     * Uses the playlist's own current index; when the playlist object is the service's, that index
     * moves with the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
    }

    /**
     * True only when the service holds this playlist and is on the shown track, judged by the
     * service's own currentTrackIndex rather than the playlist's.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
    }

    private boolean isServiceOnPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Uri of the shown track, or an empty string when there is no playlist or no item at
     * currentTrackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        CacheItem.CacheState res = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            res = cacheService.getState(fileName);
        }
        return res;
    }

    /**
     * Uses defaultState only when the cache reports NONE; for example a stream with no cache entry
     * that is playing shows PLAYING in syncWithService.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState) {
        CacheItem.CacheState res = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            res = cacheService.getState(fileName);
        }
        if (res == CacheItem.CacheState.NONE) {
            res = defaultState;
        }
        return res;
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        return (cacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Unlike isDownloading, also true while the file waits in the queue.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(fileName);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Allows a download from states such as NONE, CANCELLED or ERROR; refuses while queued,
     * downloading, downloaded or playing, and whenever the cache service is unbound.
     */
    private boolean canStartDownload(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(fileName);
        return !(
                state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ||
                state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own description.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getDescription(this));
            }
        }
    }

    /**
     * Stores the state together with the live position when the service is on this track, so
     * restoreSeekPosition can resume there later; a file that finishes downloading while playing
     * at 42000 ms is saved as DOWNLOADED at 42000.
     */
    private void saveCacheState(String fileName, CacheItem.CacheState state) {
        if (fileName != null && cacheService != null && playlist != null) {
            // Retrieve the current playback position
            int seekPosition = (isCurrentTrackPlaying() ? audioService.getPosition() : -1);
            if (seekPosition != -1) {
                cacheService.setProgressAndState(fileName, seekPosition, state);
            }
            else {
                cacheService.setState(fileName, state);
            }
        }
    }

    /**
     * startService keeps playback alive after onStop unbinds; a bind is requested only when not
     * connected, since onServiceConnected then refreshes the seek bar, and otherwise the refresh
     * happens here.
     */
    private void startAndBindAudio(final Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Acts only when the service is on this playlist and track, and marks the cache entry PAUSED
     * before sending the PAUSE action.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex))
        {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent intent;
            intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Aligns buttons, blinking and status with the service; when the service is on another track
     * the play button shows and blinking stops.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        setControlVisibility(audioService.isPlaying() && isCurrentTrackPlaying());
        if (!isCurrentTrackPlaying()) {
            stopTimeBlink();
            return;
        }

        AudioService.PlaybackState state = audioService.getPlaybackState();

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopTimeBlink();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            restoreSeekPosition(getCurrentFile());
            stopTimeBlink();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem nowPlaying = playlist.getItem(currentTrackIndex);
                if (nowPlaying != null && nowPlaying.isRemote() &&
                        (cacheService == null || !cacheService.isDownloaded(nowPlaying.uri))) {
                    showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private void showStatusText(final String text) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * visible means this track is playing: the pause button shows and a tap anywhere in the
     * buttons area pauses; otherwise the play button shows and the area starts playback.
     */
    private void setControlVisibility(final boolean visible) {

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = (View) findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            controlsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time visible again so that stopping mid-blink never leaves it hidden; it does
     * nothing while the time view has not been looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and time text; callers that want the stored position call restoreSeekPosition
     * afterwards.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(final String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTotalTime(final String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * The bar stays visible only while progress is below max: 40 of 100 shows it, 100 of 100 hides
     * it.
     */
    private void showDownloadProgress(final int progress, final int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {

            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }

    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Go to current track shows only when the service is on this playlist and the playlist's
     * current index differs from the shown track; the menu is invalidated only when the visibility
     * changes.
     */
    private void updateGotoItem()
    {
        if(gotoCurrentTrackItem!=null)
        {
            boolean currentState = gotoCurrentTrackItem.isVisible();
            boolean newState = (audioService != null && currentTrackIndex != -1 && isServiceOnPlaylist() && !isCurrentTrack());
            if (currentState != newState)
            {
                gotoCurrentTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Positions are milliseconds, matching the bar's max; a stored 0 or an unbound cache service
     * leaves the bar as it is.
     */
    private void restoreSeekPosition(String fileName) {
        if (cacheService != null) {
            int cachedPos = cacheService.getProgress(fileName);
            if (cachedPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedPos);
                    setCurrentTime(TimeFormatter.formatMillis(cachedPos));
                }
            }
        }
    }

    /**
     * Position the next play starts from; 0 when the seek bar is missing.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Lazy lookup, needed because onStop clears seekBar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns without changing currentTrackIndex when there is no playlist or getItem gives null
     * for the index, so the previously shown track stays on screen.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        currentTrackIndex = index;

        final String titleText = item.title;
        final String description = item.description;

        String dateText = "";
        // A parsed date is shown relative to now with minute resolution and abbreviated units; a
        // date the parser cannot read is shown as given, and an empty one hides the date line.
        if (item.date != null && item.date.length() > 0) {
            Date untrDate = DateParser.parse(item.date);
            Date now = new Date();
            if (untrDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(untrDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }

        TextView title = (TextView)findViewById(R.id.title_text);
        if (title != null) {
            title.setText(titleText);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {

            // Shown 1-based: index 2 in a 10-track playlist gives the arguments 3 and 10.
            String trackOfTotal = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(trackOfTotal);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {

            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description text.
            descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artistText = item.artist;
        // The artist heading, separator line and text appear or hide together.
        if (artistText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The download bar is hidden unless this file is downloading, so a bar left over from
        // another track does not carry over.
        updateCacheStatus(item.uri);
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // duration is in seconds while the bar works in milliseconds, so 90 seconds gives a max of
        // 90000; without a duration the previous max stays.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Order matters: reset to zero, then apply the cached position, then syncWithService,
        // which refreshes the bar from the service when it is playing this track.
        resetProgress();
        restoreSeekPosition(item.uri);
        updateGotoItem();
        updateMenuItems();
        syncWithService();

        // Record this page view
        getActivityTitleForAnalytics();
        // The analytics category combines the activity name found through themeId; the episode
        // title is the label.
        final String activity = AppUtils.getActivityName(this, themeId);
        final String activityType = "Podcast (" + activity + ")";
        Analytics.trackEvent(activityType, "Show Track", titleText);
    }

    /**
     * Leaves the status text alone while the cache service is unbound.
     */
    private void updateCacheStatus(String fileName) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fileName);
            showCacheStatus(state);
        }
    }

    /**
     * Toggles item visibility between menu preparations and invalidates the menu only when a
     * visibility changed; here cancel shows only while DOWNLOADING and canDownload is not
     * consulted, unlike onPrepareOptionsMenu.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;
        if (cacheService != null && playlist != null)
        {
            String nowPlayingFile = getCurrentFile();

            boolean isDownloadable = false;
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            // A track counts as downloadable only when it is remote and not yet in the cache.
            if (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(nowPlayingFile)) {
                isDownloadable = true;
            }

            if (downloadItem != null) {
                boolean visibility = downloadItem.isVisible();
                boolean newVisibility = isDownloadable && canStartDownload(nowPlayingFile);
                if (visibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    refreshMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visibility = cancelDownloadItem.isVisible();
                boolean newVisibility = isDownloadable && isDownloading(nowPlayingFile);
                if (visibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    refreshMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visibility = deleteItem.isVisible();
                boolean newVisibility = cacheService.isDownloaded(getCurrentFile());
                if (visibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    refreshMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }

        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Context menu item ids; they must stay distinct because onContextItemSelected dispatches on
     * them.
     */
    private static final int ContextMenu_PlayAndSaveInCache = 11;
    private static final int ContextMenu_SaveInCache = 12;
    private static final int ContextMenu_CancelSaveInCache = 13;
    private static final int ContextMenu_PlayStream = 14;
    private static final int ContextMenu_PlayPodcast = 15;
    private static final int ContextMenu_Pause = 16;
    private static final int ContextMenu_Stop = 17;
    private static final int ContextMenu_Rewind = 18;
    private static final int ContextMenu_DeleteFromCache = 19;

    /**
     * Skips an id already in the menu, so each entry appears at most once.
     */
    private static void addMenuItemIfAbsent(final ContextMenu contextMenu, int id, int titleResource) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, titleResource);
        }
    }

    /**
     * Entries are rebuilt from the cache and playback state each time the menu opens; with the
     * cache service unbound or no playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);


        if (cacheService != null && playlist != null) {

            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            // Remote tracks not yet downloaded get download, cancel and stream entries; downloaded
            // or non-remote tracks fall to the else branch with plain play controls.
            if (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(getCurrentFile())) {
                if (canDownload && canStartDownload(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, ContextMenu_PlayAndSaveInCache, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, ContextMenu_SaveInCache, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, ContextMenu_CancelSaveInCache, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream;
                CacheItem.CacheState state = getCacheState(getCurrentFile());
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused; QUEUED or NONE still allow it.
                canStream = (cacheService != null &&
                        (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED));
                if (canStream)
                {
                    addMenuItemIfAbsent(menu, ContextMenu_PlayStream, R.string.audio_context_menu_stream);
                }

                // Pause needs this track actively playing; Stop also accepts a paused track.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, ContextMenu_Pause, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, ContextMenu_Stop, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, isCurrentTrackPlaying is false, so the condition
                // short-circuits and Play is offered without touching audioService.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, ContextMenu_PlayPodcast, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, ContextMenu_PlayPodcast, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, ContextMenu_Pause, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, ContextMenu_Stop, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar is past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, ContextMenu_Rewind, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItemIfAbsent(menu, ContextMenu_DeleteFromCache, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Download, cancel, pause, stop, rewind and delete return straight away; the play entries
     * break out of the switch to reach the Play analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case ContextMenu_PlayAndSaveInCache:
                if (playlist != null) {
                    AudioItem pa_currentItem = playlist.getItem(currentTrackIndex);
                    if (pa_currentItem != null) {
                        // The pending intent from Podcast34505.createPlayPendingIntent goes to the
                        // cache service with the download, or as AUTOPLAY_INTENT in the fallback
                        // intent.
                        int reqCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast34505.createPlayPendingIntent(this, playlist, currentTrackIndex, pa_currentItem.title, reqCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // break leads to the analytics event; without a playlist or item the case
                        // returns without logging.
                        break;
                    }
                }
                return true;

            case ContextMenu_SaveInCache:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case ContextMenu_CancelSaveInCache:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case ContextMenu_PlayStream:
                // PlayStream forces streaming; Play follows the preferred playMode.
                playWithMode(PlayerType.STREAM);
                break;

            case ContextMenu_PlayPodcast:
                playWithMode(playMode);
                break;

            case ContextMenu_Pause:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case ContextMenu_Stop:
                // STOP is sent whenever the service holds this playlist, even if it is on another
                // track of it.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case ContextMenu_Rewind:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.seekTo(0);

                    // Stored progress is reset for the playlist's current item, which may differ
                    // from the shown track; the bar resets only when the shown track is the one
                    // the service is on.
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case ContextMenu_DeleteFromCache:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        final String activityType = "Podcast Episode";
        Analytics.trackEvent(activityType, "Play", "Podcast34505");
        return true;
    }

    /**
     * Shared by the play button and, while not playing, the buttons area; plays in the preferred
     * mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            playWithMode(playMode);

            getActivityTitleForAnalytics();
            final String activityType = "Podcast Episode";
            Analytics.trackEvent(activityType, "Play", "Podcast34505");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Shared by the pause button and, while playing, the buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Local files and assets play at once; remote tracks play from the cache when downloaded,
     * stream in STREAM mode, and otherwise request a download; live streams and other items do
     * nothing.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }

        // Hands this playlist to the service before the PLAY intent so the TRACK_INDEX extra
        // refers to it; without a binding the service keeps whatever playlist it has.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // 2 is the player type also sent in PLAYER_TYPE extras and checked in
            // onServiceConnected and the STATE_CHANGED handler, so these must agree.
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        Intent intent;

        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        if (currentItem != null) {

            if (currentItem.isLocalFile() || currentItem.isAsset()) {
                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // The seek position is also written to the cache, so the stored resume point
                // matches where playback is asked to start.
                int pos = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                if (cacheService != null) {
                    cacheService.setProgress(currentItem.uri, pos);
                }
                showCacheStatus(CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
                return;
            }

            // Live streams and items that are neither local, asset nor remote are not played from
            // here.
            if (currentItem.isLiveStream() || !currentItem.isRemote()) {
                return;
            }

            // Remote tracks need the cache service to choose between cached and streamed playback,
            // so an unbound cache shows an error toast instead.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isDownloaded(currentItem.uri)) {

                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                int pos = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                cacheService.setProgress(currentItem.uri, pos);
                // STREAMING is shown when the service is already streaming this same file,
                // otherwise PLAYING.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
                return;
            }
            else if (mode == PlayerType.STREAM) {
                intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                int pos = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                cacheService.setProgress(currentItem.uri, pos);
                // The reverse choice: PLAYING when the service already plays this file locally,
                // otherwise STREAMING.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
                        CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAndBindAudio(intent);
                return;
            }

            // Reached only outside STREAM mode; a file already queued, downloading, downloaded or
            // playing is left alone, and the seek position is stored first as its resume point.
            if (canStartDownload(currentItem.uri)) {
                String fileName = currentItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    // External storage must be available for the cache; a false return from
                    // download shows a toast.
                    if (StorageUtils.isExternalStorageAvailable() == true) {
                        int seekPos = getSeekPosition();
                        cacheService.setProgress(currentItem.uri, seekPos);
                        boolean downloading = cacheService.download(fileName, true);
                        if (!downloading) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder's serviceReference gives the service instance; a null reference returns
            // early and leaves serviceConnected false.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;

            updateSeekBar();

            // Reconciles playlists: the service's instance is adopted when it is the same
            // playlist, this one replaces the service's only when the service is not preparing,
            // playing or paused, and a service with no or an empty playlist gets this one.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Playing  &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu items such as Go to current track depend on the service, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // Resumes blinking when the service is already paused on the shown track.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only for
                // player type 2 and only when it was made for this activity by class name or owner
                // name, then shows its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast34505_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // bindRequested stays set because the binding itself remains, and Android reconnects
            // it when the service restarts.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // cacheServiceBound is set even when the reference is null, so onStop still unbinds.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast34505_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // The cached resume point is applied only when the service is not on this
                        // track; otherwise it would overwrite the live position.
                        boolean isAlreadyPlaying = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == currentTrackIndex)
                        {
                            isAlreadyPlaying = true;
                        }
                        if (!isAlreadyPlaying) {
                            restoreSeekPosition(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Self-reposting tick: while the service plays, it refreshes the bar every 1000 ms from the
     * live position; when paused it refreshes once and stops, and it stops at once when the seek
     * bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {

                // Another track or playlist in the service leaves the bar untouched, but the loop
                // keeps running while that service plays.
                if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == currentTrackIndex) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Update every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fills the bar from the live player when it is prepared on this track, otherwise from the
     * cached progress of the shown track, then attaches the drag listener and sets the play or
     * pause button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean thisPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.currentTrackIndex == currentTrackIndex;

        if (audioService.isPrepared() && thisPlaying) {
            // Update the seek bar immediately, then every second while playing
            int max = audioService.getDuration();
            seekBar.setMax(max);

            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            if (cacheService != null) {
                AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (currentItem != null)
                {
                    int pos = cacheService.getProgress(currentItem.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act: they seek the service when it is on this track and always
                // store the position in the cache, so dragging to 30000 while stopped makes the
                // next play start at 30000 ms.
                if (fromUser == true && audioService != null) {
                    boolean thisPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.currentTrackIndex == currentTrackIndex;
                    if (thisPlaying) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setControlVisibility(audioService == null ? false : (audioService.isPlaying() && thisPlaying));
    }

    /**
     * -1 means resolve the tint from the toolbar_theme attribute; if that resolves to 0, the
     * previous tint stays.
     */
    private void applyThemeColor(final int textColor)
    {

        if (textColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                themeTextColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else
        {
            themeTextColor = textColor;
        }

        ImageView playButtonImage;
        playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null) {
            // SRC_IN paints the icon's opaque pixels in the tint and keeps its shape.
            playButtonImage.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage;
        pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
    }

    /**
     * Recomputes the visibility of every captured item each time the menu is shown, whereas
     * updateMenuItems only changes what differs.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Go to current track shows when the service holds this playlist and its current
                // index is a real track other than the shown one.
                gotoCurrentTrackItem.setVisible(servicePlaying && currentTrack != -1 && currentTrack != currentTrackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (canDownload && cacheService != null && playlist != null) {
            String nowPlayingFile = getCurrentFile();

            boolean isDownloadable = false;
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(nowPlayingFile)) {
                isDownloadable = true;
            }

            if (downloadItem != null) {
                boolean visible = isDownloadable && canStartDownload(nowPlayingFile);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = isDownloadable && isQueuedOrDownloading(nowPlayingFile);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = cacheService.isDownloaded(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Captures the items so updateMenuItems and onPrepareOptionsMenu can toggle them later; share
     * is pinned to the action bar with its icon when enabled and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.share:
            {
                // Builds "title (album, artist, date) uri" from only the parts present: album A
                // with a parseable date gives "Ep (A, date) uri", and no album, artist or date
                // gives "Ep uri".
                String currentDescription = "";
                // Without a playlist the window title is shared instead.
                String trackName = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String album = currentItem.album;
                        String artist = currentItem.artist;
                        String dateString = currentItem.date;

                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        if (hasAlbum || hasArtist || hasDate) {
                            title += " (";
                            if (hasAlbum) {
                                title += album;
                                if (hasArtist) {
                                    title += ", " + artist;
                                }
                                if (hasDate) {
                                    Date untrDate = DateParser.parse(dateString);
                                    if (untrDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, untrDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                title += artist;
                                if (hasDate) {
                                    Date untrDate = DateParser.parse(dateString);
                                    if (untrDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, untrDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date untrDate = DateParser.parse(dateString);
                                if (untrDate != null) {
                                    title += DateUtils.formatDateTime(this, untrDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += currentItem.uri;

                        currentDescription = title;
                    }
                    trackName = currentDescription;
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, trackName));
                startActivity(shareIntent);
            }
            return true;

            // Same rewind as the context menu entry.
            case R.id.rewind:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.preferences:
            {
                final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
            }
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles AudioService broadcasts; registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // Acts only for player type 2 when the broadcast item matches the playlist's
                // current item and that index is the shown track; anything else means other audio
                // is playing, so this screen returns to its idle play state.
                if (playerType == 2 &&
                        playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf needs the exact constant name: an unknown name throws
                    // IllegalArgumentException and a missing extra throws NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    setControlVisibility(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                        updateGotoItem();
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem nowPlaying = playlist.getItem(currentTrackIndex);
                            if (nowPlaying != null && nowPlaying.isRemote() &&
                                    (cacheService == null || !cacheService.isDownloaded(nowPlaying.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    resetProgress();
                    setControlVisibility(false);
                    stopTimeBlink();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and persists the position, but only for the file on screen.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it plays this playlist.
                int playlistIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (playlistIndex != currentTrackIndex && isServiceOnPlaylist()) {
                    showTrack(playlistIndex);
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows done of total and the bar fills; the long
                    // byte counts go through TimeFormatter.toProgressUnits because ProgressBar
                    // takes ints. An unknown total of 0 shows only the bytes so far.
                    if (total > 0) {
                        showStatusText(TimeFormatter.formatProgress(context, progressBytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int p = TimeFormatter.toProgressUnits(progressBytes);
                        int m = TimeFormatter.toProgressUnits(total);
                        showDownloadProgress(p, m);
                    }
                    else {
                        showStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    final String description = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A specific error message wins over the generic ERROR description.
                    if (description != null && description.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, description));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Keeps the status and menu in step with cache service events for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Loading either of the two cache files named in onStart and the cache connection
            // triggers a menu refresh.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                        (fileName.equals("Podcast34505_cache.dat"))))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // Stores DOWNLOADED, together with the live position when this track is
                    // playing.
                    saveCacheState(cacheFile, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    // The deleted notice stays for 4500 ms; then the status is worked out again as
                    // PLAYING or PAUSED from the service, or otherwise the cache's own state for
                    // the file.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                }
                                else {
                                    if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast34505_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    final String description = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (description != null && description.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, description));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra rather than FROM_URI, and its
                // STATUS must be an exact CacheState name for valueOf.
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentFile())) {
                    String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (state != null) {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                        showCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
