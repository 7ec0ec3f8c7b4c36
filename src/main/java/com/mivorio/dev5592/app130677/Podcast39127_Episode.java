/*
 * Shows one episode of a shared playlist and lets the user play, pause, seek, download, delete or
 * share it. onStart binds to an audio service, which plays the playlist, and to a cache service,
 * which downloads files and keeps a state and a saved position for each URL; onStop unbinds both.
 * In the same window three local broadcast receivers pass playback, downloader and cache events to
 * the screen, but only when the event's URL or track matches the episode shown. loadTrack fills
 * the views for trackIndex, and the seek bar then follows either the service's live position or
 * the position cached for that URL. User actions go to the services by direct call when bound,
 * otherwise by start intents.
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

public class Podcast39127_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance; while false, the download, cancel and delete
     * options and the context-menu download entries stay hidden.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Phase of the blink; the blinker shows or hides the current-time label from this flag and
     * then inverts it, so successive ticks alternate.
     */
    private boolean blinkVisible;
    /**
     * Last palette swatch applied as the background of the controls and the header; set only when
     * a swatch other than -1 arrives.
     */
    private int toolbarColor;
    // Toggles the current-time label on each tick of the blink timer.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeText is looked up lazily by setCurrentTime, so ticks before the first
            // time update do nothing rather than fail.
            if (Podcast39127_Episode.this.currentTimeText != null) {
                if (Podcast39127_Episode.this.blinkVisible) {
                    Podcast39127_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast39127_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Podcast39127_Episode.this.blinkVisible = !Podcast39127_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * Obtained in onCreate; every receiver below is registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only between registration in onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Reconciles this screen's playlist with the service's once the binding completes, then brings
     * the seek bar, buttons and menu up to date.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder only holds a reference to the service, and get() can yield null; the
            // check below then leaves the connection flag unset.
            Podcast39127_Episode.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (Podcast39127_Episode.this.audioService == null) {
                return;
            }
            Podcast39127_Episode.this.audioServiceConnected = true;
            // Runs before the playlist reconciliation, so the seek bar shows the service's state
            // as it was when the binding completed.
            Podcast39127_Episode.this.updateSeekBar();
            if (Podcast39127_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast39127_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: adopt the service's instance, so the current index and
                    // playback state read later come from what is actually playing.
                    if (Podcast39127_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast39127_Episode.this.playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        Podcast39127_Episode.this.audioService.setPlaylist(Podcast39127_Episode.this.playlist);
                        Podcast39127_Episode.this.audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes ours with player
                    // type 2.
                    Podcast39127_Episode.this.audioService.setPlaylist(Podcast39127_Episode.this.playlist);
                    Podcast39127_Episode.this.audioService.playerType = 2;
                }
                // The go-to-current-track option depends on the service's playlist, so the options
                // menu is rebuilt.
                Podcast39127_Episode.this.supportInvalidateOptionsMenu();
                // If the service is paused on the track this screen shows, and the playlist's
                // current item is the service's item, the time label starts blinking.
                if (Podcast39127_Episode.this.audioService != null && Podcast39127_Episode.this.playlist.getCurrentIndex() == Podcast39127_Episode.this.trackIndex && Podcast39127_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = Podcast39127_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast39127_Episode.this.audioService.getCurrentItem())) {
                        Podcast39127_Episode.this.startBlinking();
                    }
                }
                return;
            }
            // With no playlist of its own, the screen adopts the service's playlist only when it
            // is non-empty, has player type 2, and names this class or a part of this class name
            // as its owner; it then shows the service's current track.
            Playlist servicePlaylist = Podcast39127_Episode.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast39127_Episode.this.audioService.getPlayerType() == 2) {
                String name = Podcast39127_Episode.this.getClass().getName();
                if (name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.ownerName)) {
                    Podcast39127_Episode.this.playlist = servicePlaylist;
                    Podcast39127_Episode.this.loadTrack(Podcast39127_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The service process went away; clearing the reference makes every later check treat
            // the service as unbound until it reconnects.
            Podcast39127_Episode.this.audioServiceConnected = false;
            Podcast39127_Episode.this.audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // cacheServiceConnected is set even when the reference yields null, so onStart will
            // not bind again until onStop clears the flag.
            Podcast39127_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast39127_Episode.this.cacheServiceConnected = true;
            if (Podcast39127_Episode.this.audioCacheService != null) {
                // Selects the shared cache file, then loads this podcast's cache file if it is not
                // already marked as loaded.
                Podcast39127_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast39127_Episode.this.audioCacheService.loadCacheFileIfNotMarked("Podcast39127_cache.dat");
                if (Podcast39127_Episode.this.playlist != null) {
                    AudioItem item = Podcast39127_Episode.this.playlist.getItem(Podcast39127_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast39127_Episode.this.refreshCacheState(item.uri);
                        // When the service is on this very track, the live position set by
                        // updateSeekBar wins; otherwise the stored position for the URL is shown.
                        boolean playingThisTrack = Podcast39127_Episode.this.audioService != null && Podcast39127_Episode.this.playlist.isSamePlaylist(Podcast39127_Episode.this.audioService.getPlaylist()) && Podcast39127_Episode.this.audioService.currentTrackIndex == Podcast39127_Episode.this.trackIndex;
                        if (!playingThisTrack) {
                            Podcast39127_Episode.this.restoreCachedProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache state, which is only
                    // known once this service is bound.
                    Podcast39127_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // From here on getCacheState reports NONE and menu and context actions fall back to
            // start intents.
            Podcast39127_Episode.this.cacheServiceConnected = false;
            Podcast39127_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Polls the service once a second while it plays; it reposts itself through the seek bar, so
     * one post keeps the chain going.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the chain when the seek bar was cleared in onStop, the service is unbound, or
            // nothing is playing or paused.
            if (Podcast39127_Episode.this.seekBar == null || Podcast39127_Episode.this.audioService == null || (!Podcast39127_Episode.this.audioService.isPlaying() && !Podcast39127_Episode.this.audioService.isPaused())) {
                return;
            }
            boolean playingThisTrack = Podcast39127_Episode.this.playlist != null && Podcast39127_Episode.this.playlist.isSamePlaylist(Podcast39127_Episode.this.audioService.getPlaylist()) && Podcast39127_Episode.this.audioService.currentTrackIndex == Podcast39127_Episode.this.trackIndex;
            if (playingThisTrack) {
                int position = Podcast39127_Episode.this.audioService.getPosition();
                // A position of zero or less is shown as 0:00, so a service that has not started
                // yet does not produce a negative time.
                if (position > 0) {
                    Podcast39127_Episode.this.seekBar.setProgress(position);
                    Podcast39127_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    Podcast39127_Episode.this.seekBar.setProgress(0);
                    Podcast39127_Episode.this.setCurrentTime("0:00");
                }
            }
            // Reposted only while playing; a pause ends the chain, and updateSeekBar posts it
            // again when playback resumes.
            if (Podcast39127_Episode.this.audioService.isPlaying()) {
                Podcast39127_Episode.this.seekBar.postDelayed(Podcast39127_Episode.this.progressUpdater, 1000L);
            }
        }
    };
    /**
     * Created with no looper argument, so it posts to the thread that built the activity; used for
     * the delayed status message after a delete.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Set when the cache bind is issued, before the connection arrives, so onStart does not issue
     * a second bind and onStop knows an unbind is needed.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;
    /**
     * -1 until onCreate resolves it from AppUtils; loadTrack uses it to build the analytics
     * category name.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist; -1 means none. Set by loadTrack for items that exist
     * and by restored state, and saved under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;
    private Playlist playlist;
    /**
     * Mode used by the play button and the Play context entry; onStart replaces the default with
     * the user's preference.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * The four menu references are null until onCreateOptionsMenu; each method that uses them
     * checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily and cleared in onStop so a later onStart finds it again; clearing it also
     * stops the progress poll.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cleared in onStop as well, then found again by the next showCacheStatus or setStatusMessage
     * call.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private boolean audioServiceConnected;
    /**
     * Same role as cacheBindRequested, for the audio service binding.
     */
    private boolean serviceBindRequested;

    /**
     * Reflects progress, cancellation and errors from the file downloader for the shown episode;
     * other URLs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // getCurrentItemUrl returns an empty string when no track is shown, and the length
                // check means an empty URI never matches it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0L);
                    // With a known total, say 1 MB of 4 MB, the message shows both sizes and the
                    // bar is set from the same two values; with total 0 only the received size is
                    // shown and the bar is left alone.
                    if (totalBytes > 0) {
                        Podcast39127_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so the bar's fill
                        // follows the ratio of received bytes to total bytes.
                        Podcast39127_Episode.this.updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        Podcast39127_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast39127_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    // A cancelled download shows the cancelled status and hides the bar, and the
                    // menu returns to offering a download.
                    Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                    Podcast39127_Episode.this.hideDownloadProgress();
                    Podcast39127_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is shown as is; otherwise the
                    // generic error status is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast39127_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    Podcast39127_Episode.this.hideDownloadProgress();
                    Podcast39127_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Lazy lookup; it returns null when the layout has no seek bar, and each caller checks for
     * that.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds in onStop;
     * binding is skipped once connected.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!this.audioServiceConnected) {
            this.serviceBindRequested = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // Already bound, so the seek bar is refreshed at once instead of waiting for
        // onServiceConnected to do it.
        updateSeekBar();
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this screen and the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any service is bound; playlist and service state are applied in onStart.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39127_activity_title);
        // Fill the controls stub with the episode controls. Setting the inflated id to View.NO_ID
        // keeps the ids declared in that layout, which later findViewById calls depend on.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // With no stub in the layout nothing is inflated; if inflation returns null the stub is
        // hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and the button container are registered for context menus, so a long press
        // opens the menu built in onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            registerForContextMenu(this.controlsView);
        }
        // Resolved once; a value already set is kept.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast39127");
        }
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState; if the key is missing getInt
            // returns 0.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast39127_PlaylistManager.getCurrentPlaylist();
                loadTrack(position);
            }
        }
        // Requests the banner for the content ad slot; onDelayedAdLoad repeats this request later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor use the toolbar theme's color until a palette swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist itself is fetched again from the playlist manager
        // in onStart.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A playlist set earlier, by onNewIntent or the service connection, is kept; otherwise the
        // manager's current playlist is used.
        if (this.playlist == null) {
            this.playlist = Podcast39127_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A known index wins over the intent extra, so returning to this screen keeps the
            // episode last shown.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        loadTrack(intExtra);
                    }
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound but not started here; BIND_AUTO_CREATE creates it if needed,
        // and startAudioService starts it when the user plays.
        if (!this.audioServiceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is sent with the bind intent, the same value the rest of this screen
            // passes to the service.
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceConnected && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started and bound; BIND_IMPORTANT raises the service's priority
            // while this screen is bound.
            bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceConnected && this.audioCacheService != null) {
            // Already connected from an earlier start: only the cache files are selected again.
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadCacheFileIfNotMarked("Podcast39127_cache.dat");
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            // Local broadcasts are filtered by category too, so the filter adds the default
            // category.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        // Shows cached or live progress at once; when the service is not yet bound this only
        // re-finds the seek bar, and onServiceConnected refreshes it later.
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
        // Asks the cache service to save while its reference is still set, since the unbind below
        // clears it.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        // Unbinds when the bind was only requested as well, because bindService registers the
        // connection even before onServiceConnected runs.
        if (this.audioServiceConnected || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceConnected = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceConnected || this.cacheBindRequested) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheServiceConnected = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // Dropping these views makes later calls look them up again, and makes progressUpdater
        // stop at its next tick.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity goes away.
        this.stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent so getIntent in later lifecycle calls sees the new
            // TRACK_INDEX.
            setIntent(intent);
            Playlist currentPlaylist = Podcast39127_PlaylistManager.getCurrentPlaylist();
            // A null manager playlist keeps the one already shown.
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
            // Without an index extra the shown track stays unchanged.
            if (intExtra != -1) {
                loadTrack(intExtra);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept so that onPrepareOptionsMenu, updateMenuItems and updateGotoCurrentTrackItem can
        // toggle visibility without searching the menu.
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // When sharing is on, the share item is shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class receives the inflater, the menu and true to finish building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.delete:
                // Bound: delete through the service directly. Unbound: send a DELETE start intent
                // carrying the URL so the service handles it once it starts.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                // The direct call and the start intent both ask for a download without autoplay.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Seeks the service's current track to zero, which may not be the shown track, and
                // clears that item's saved progress; the seek bar is reset only when the service
                // is on the shown track.
                if (isPlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out empty parts. Title T, album S
            // and date D with no artist give "T (S, D) uri"; with none of the three it is "T uri".
            case R.id.share: {
                // Stays empty when the track index has no item, so the shared text is then empty
                // rather than the screen title.
                String itemText = "";
                String sharedText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String text = item.title;
                        String author = item.artist;
                        String show = item.album;
                        String pubDate = item.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasShow = show != null && show.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasShow || hasDate) {
                            text = text + " (";
                            if (hasAuthor) {
                                text = text + author;
                                if (hasShow) {
                                    text = text + ", " + show;
                                }
                                if (hasDate) {
                                    // A date the parser cannot read is left out of the text.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasShow) {
                                text = text + show;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text = text + ")";
                        }
                        itemText = (text + " ") + item.uri;
                    }
                    // The screen title is shared only when there is no playlist.
                    sharedText = itemText;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The assembled text is wrapped in the listening_to string before the send intent
                // is built.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{sharedText}));
                break;
            }
            case R.id.stop:
                // Stops only when the service plays this playlist, so audio from another playlist
                // is not stopped from here.
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    // Cancel works only while the cache service is bound; no start-intent fallback
                    // exists for it.
                    this.audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case R.id.goto_current_track:
                // Shows the track the playlist marks as current, or a toast when there is no
                // playlist or the current index is -1.
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        loadTrack(currentIndex);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        // Reached only from preferences and share; every other case returns earlier.
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            // Go to current track is shown only when the service plays this playlist, it has a
            // current track, and that track is not the one shown.
            if (this.playlist == null || this.audioService == null) {
                this.gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        // Without the download flag, the cache service or a playlist, all three cache items are
        // hidden.
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentItemUrl = getCurrentItemUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Only remote items that are not downloaded yet can be downloaded or cancelled.
            boolean cacheable = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(currentItemUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(cacheable && isDownloadable(currentItemUrl));
            }
            if (this.cancelDownloadItem != null) {
                // Unlike updateMenuItems, which checks only DOWNLOADING, cancel is shown here for
                // QUEUED as well as DOWNLOADING.
                this.cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(currentItemUrl));
            }
            if (this.deleteItem != null) {
                // Delete depends only on whether the file is downloaded, not on the remote check.
                this.deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentItemUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        // The header and entries are added only when a menu was passed.
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist the menu keeps only its header.
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Remote and not downloaded: offer downloading, cancelling and streaming by cache
            // state. Otherwise, for local or downloaded items, offer plain play, pause and stop.
            if (item != null && item.isRemote() && !this.audioCacheService.isDownloaded(getCurrentItemUrl())) {
                if (downloadEnabled && isDownloadable(getCurrentItemUrl())) {
                    addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState cacheState = this.audioCacheService.getState(getCurrentItemUrl());
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamable = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
                if (streamable) {
                    addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind needs a seek bar that is past zero.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.isDownloaded(getCurrentItemUrl())) {
                addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        // The pending intent to play this playlist at trackIndex goes to the cache
                        // service with the download, together with the autoplay flag set to true.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast39127.createPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(getCurrentItemUrl(), false, true, playPendingIntent);
                            // Both download paths break, not return, so the play analytics event
                            // below is recorded.
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // Reached when there is no playlist or no item at trackIndex; no download and no
                // analytics event.
                return true;
            case 12: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentItemUrl(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case 14:
                // Streams whatever play mode is set, and records the play event below.
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(this.playMode);
                break;
            case 16:
                // Pauses only when the service is on the shown track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Same rewind as the options menu: it acts on the service's current track, not
                // necessarily on the shown one.
                if (isPlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentItemUrl());
                    return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentItemUrl());
                startService(deleteIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only entries 11, 14 and 15 get here, so only they record the play event.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast39127");
        return true;
    }

    /**
     * Context ids 11 to 19 are fixed; checking first keeps an id from being added twice when the
     * menu already holds it.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }

    private void playTrack(PlayerType playerType) {
        // Needs a playlist and an index valid in it; otherwise nothing happens.
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // The service gets this playlist before the play intent is sent, so TRACK_INDEX in
                // that intent refers to this playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                // Local files and assets play directly, from the seek bar position, which is also
                // stored as the item's progress.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    // Playback resumes from wherever the seek bar sits; a bar at 90000 starts at
                    // 90000 ms, the same millisecond units the bar uses elsewhere.
                    int seekProgress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.uri, seekProgress);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (this.audioCacheService != null) {
                        // Already downloaded: play it. The status shows streaming only if the
                        // service is on this file and streaming, otherwise playing.
                        if (this.audioCacheService.isDownloaded(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
                            this.audioCacheService.setProgress(item.uri, seekProgress);
                            showCacheStatus(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekProgress);
                            this.audioCacheService.setProgress(item.uri, seekProgress);
                            showCacheStatus(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(intent);
                        } else if (isDownloadable(item.uri)) {
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    this.audioCacheService.setProgress(item.uri, getSeekProgress());
                                    if (!this.audioCacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            // Acts only when the service is on the shown track, so pausing from here never halts a
            // different episode.
            boolean playingThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (playingThisTrack) {
                if (this.audioCacheService != null) {
                    // The cache state is marked PAUSED before the PAUSE intent goes out, so the
                    // cache side already holds the paused state.
                    this.audioCacheService.setState(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Click handler for the pause button and, while playing, for the button container.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button and, while not playing, for the button container; it plays
     * in the preferred mode and records an analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast39127");
        }
    }

    /**
     * Field initializers run at construction, before onCreate, so both listeners exist when the
     * buttons are wired.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Mirrors cache service events for the shown episode in the status line and the menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Reacts only to the two cache files this screen selects.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39127_cache.dat"))) {
                    Podcast39127_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    Podcast39127_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    // Downloaded or already cached: hide the bar, refresh the menu, show
                    // downloaded, and record that state with the live position when this track is
                    // playing.
                    Podcast39127_Episode.this.hideDownloadProgress();
                    Podcast39127_Episode.this.updateMenuItems();
                    Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    Podcast39127_Episode.this.updateCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    // The deleted message stays for 4.5 seconds, then the delayed task replaces it
                    // with the current playback or cache state.
                    Podcast39127_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast39127_Episode.this.handler != null) {
                        // Replace the "deleted" message with the current status after a short delay.
                        Podcast39127_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Playing or paused wins over the stored cache state; with no
                                // service, only the cache state is shown.
                                if (Podcast39127_Episode.this.audioService != null) {
                                    if (Podcast39127_Episode.this.audioService.isPlaying()) {
                                        Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast39127_Episode.this.audioService.isPaused()) {
                                        Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast39127_Episode.this.audioCacheService != null) {
                                        Podcast39127_Episode.this.showCacheStatus(Podcast39127_Episode.this.audioCacheService.getState(Podcast39127_Episode.this.getCurrentItemUrl()));
                                    }
                                } else if (Podcast39127_Episode.this.audioCacheService != null) {
                                    Podcast39127_Episode.this.showCacheStatus(Podcast39127_Episode.this.audioCacheService.getState(Podcast39127_Episode.this.getCurrentItemUrl()));
                                }
                                Podcast39127_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // A toast is shown besides the status text.
                    Toast.makeText(Podcast39127_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                    Podcast39127_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast39127_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    Podcast39127_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URL in FILE, not FROM_URI.
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast39127_Episode.this.getCurrentItemUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (status != null) {
                        // Enum valueOf throws IllegalArgumentException for a name that matches no
                        // CacheState constant.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        Podcast39127_Episode.this.showCacheStatus(cacheState);
                        Podcast39127_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows the item at index and makes it the current track; an index with no item leaves screen
     * and trackIndex unchanged.
     */
    private void loadTrack(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // trackIndex changes before any view is filled, so getCurrentItemUrl and the cache
                // calls below refer to the new item.
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date published = DateParser.parse(item.date);
                    Date now = new Date();
                    if (published != null) {
                        // The publish date is shown relative to now with a resolution of one
                        // minute. An unparseable date is shown as the raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // Positions are shown one-based: index 0 of a 12-item playlist passes 1 and 12
                    // to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // empty.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // With a non-empty artist the heading, divider and text are shown; otherwise all
                // three are hidden.
                if (item.artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(item.artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                refreshCacheState(item.uri);
                // The download bar stays only while this item is downloading, so a bar from the
                // previous track does not linger.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Item durations are seconds and the bar works in milliseconds: 95 s gives a max
                // of 95000 and a total of 1:35 if formatSeconds is minutes and seconds.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // Reset comes first because restoreCachedProgress ignores a saved value of zero;
                // without it the previous track's position would remain.
                resetProgress();
                restoreCachedProgress(item.uri);
                updateGotoCurrentTrackItem();
                updateMenuItems();
                // Applied last, so live state from the service replaces the cached progress when
                // this track is the one playing.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                // The analytics category includes the podcast name found through podcastId.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service's playlist is this one, whatever its current track.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Uses the playlist's own current index, without asking the service.
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isPlayingThisTrack() {
        // Narrower than isPlayingPlaylist: the service must also be on trackIndex. It does not
        // check that the service is actually playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    private String getCurrentItemUrl() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // The empty string stands for "no item"; isCurrentFile and the receivers' length checks
        // keep it from matching anything.
        return "";
    }

    private CacheItem.CacheState getCacheState(String url) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getState(url);
        }
        // NONE when unbound, so callers fall back to their own default state.
        return CacheItem.CacheState.NONE;
    }

    private boolean isDownloading(String url) {
        if (this.audioCacheService == null) {
            return false;
        }
        // Only DOWNLOADING counts; isQueuedOrDownloading also counts QUEUED.
        return this.audioCacheService.getState(url) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (this.audioCacheService != null) {
            CacheItem.CacheState state = this.audioCacheService.getState(url);
            return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    private boolean isDownloadable(String url) {
        if (this.audioCacheService != null) {
            CacheItem.CacheState state = this.audioCacheService.getState(url);
            // Downloadable means not queued, downloading, downloaded or playing; false while the
            // cache service is unbound.
            return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }
        return false;
    }

    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        // 0 without a seek bar, so playback then starts at the beginning.
        return 0;
    }

    /**
     * Pulls the current playback state from the service, whereas applyPlaybackState handles a
     * state pushed by a broadcast.
     */
    private void syncPlaybackState() {
        if (this.audioService == null) {
            return;
        }
        final boolean ourTrack = isPlayingThisTrack();
        // The pause button appears only when the service plays and is on this track.
        updatePlayPauseButtons(this.audioService.isPlaying() && ourTrack);
        // Not on this track: stop blinking and leave the status alone.
        if (!ourTrack) {
            stopBlinking();
            return;
        }
        AudioService.PlaybackState state = this.audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            CacheItem.CacheState playingState = getCacheState(getCurrentItemUrl());
            // A cache state such as STREAMING or DOWNLOADED is kept; only NONE becomes PLAYING.
            if (playingState == CacheItem.CacheState.NONE) {
                playingState = CacheItem.CacheState.PLAYING;
            }
            showCacheStatus(playingState);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped: zero the bar, then show any saved position, so a stopped episode shows
            // where it will resume.
            resetProgress();
            restoreCachedProgress(getCurrentItemUrl());
            stopBlinking();
            CacheItem.CacheState stoppedState = getCacheState(getCurrentItemUrl());
            if (stoppedState == CacheItem.CacheState.NONE) {
                stoppedState = CacheItem.CacheState.STOPPED;
            }
            showCacheStatus(stoppedState);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // Buffering is shown only for remote items not yet downloaded; local or cached
                // ones prepare without that message.
                if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void resetProgress() {
        // Re-finds the seek bar if onStop cleared it, and sets the label to 0:00 even without one.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        AudioItem item;
        // Always looks the seek bar up again instead of using the cached field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean playingThisTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            // A prepared service on this track supplies max, position and total in milliseconds;
            // otherwise the item's saved position is shown.
            if (this.audioService.isPrepared() && playingThisTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second poll; progressUpdater keeps it going while playback
                    // lasts.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                } else {
                    item = null;
                }
                // Without the cache service or an item the bar goes to zero but the time label is
                // left as it was.
                if (this.audioCacheService != null && item != null) {
                    int progress = this.audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // A new listener is installed on every refresh and replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Podcast39127_Episode.this.audioService != null) {
                        boolean samePlaylist = Podcast39127_Episode.this.playlist != null && Podcast39127_Episode.this.playlist.isSamePlaylist(Podcast39127_Episode.this.audioService.getPlaylist());
                        // A drag seeks the service only when it is on this track; the label and
                        // the saved progress change either way, so a drag on an idle episode sets
                        // where playTrack will start.
                        if (samePlaylist && Podcast39127_Episode.this.audioService.currentTrackIndex == Podcast39127_Episode.this.trackIndex) {
                            Podcast39127_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast39127_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast39127_Episode.this.audioCacheService != null) {
                            Podcast39127_Episode.this.audioCacheService.setProgress(Podcast39127_Episode.this.getCurrentItemUrl(), progress);
                        }
                    }
                }
            });
            // Buttons follow the same rule as syncPlaybackState: pause only while this track
            // plays.
            updatePlayPauseButtons(this.audioService.isPlaying() && playingThisTrack);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            // The container acts as one toggle: tapping it pauses while playing and plays
            // otherwise.
            this.controlsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the backgrounds unchanged; the text color is applied either way.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing -1 on makes applyToolbarColor take the toolbar theme's color.
        applyToolbarColor(textColor);
    }

    /**
     * Color used for icons and labels until applyToolbarColor sets one.
     */
    private int accentColor = -536870913;

    // A color of -1 means: take the primary color of the toolbar theme.
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, accentColor keeps its previous value.
            if (themeRes != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // Icons are tinted with SRC_IN, so only their shape takes the accent color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.accentColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.accentColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.accentColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.accentColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout that holds the controls stub filled in
        // onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Applies audio service broadcasts to the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // A state change counts for this screen only with player type 2, this playlist's
                // current index on the shown track, and the broadcast item equal to that current
                // item.
                if (playerType == 2 && Podcast39127_Episode.this.playlist != null && currentItem != null && Podcast39127_Episode.this.playlist.getCurrentIndex() == Podcast39127_Episode.this.trackIndex && currentItem.isSameAs(Podcast39127_Episode.this.playlist.getCurrentItem())) {
                    Podcast39127_Episode.this.applyPlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast39127_Episode.this.updateGotoCurrentTrackItem();
                    }
                } else {
                    // Any other state change means something else is playing, so the screen shows
                    // a reset, idle episode.
                    Podcast39127_Episode.this.resetProgress();
                    Podcast39127_Episode.this.updatePlayPauseButtons(false);
                    Podcast39127_Episode.this.stopBlinking();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Position updates move the bar and label and are also stored as saved progress,
                // so leaving and coming back resumes there.
                if (Podcast39127_Episode.this.isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (Podcast39127_Episode.this.getSeekBar() != null) {
                        Podcast39127_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast39127_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (Podcast39127_Episode.this.audioCacheService != null) {
                        Podcast39127_Episode.this.audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if (!"com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                    // When the service moves to another track of this playlist, the screen follows
                    // it.
                    if (newTrackIndex != Podcast39127_Episode.this.trackIndex && Podcast39127_Episode.this.isPlayingPlaylist()) {
                        Podcast39127_Episode.this.loadTrack(newTrackIndex);
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action) && Podcast39127_Episode.this.audioService != null) {
                    // A service error sets the error status only while the service is bound.
                    Podcast39127_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private boolean isCurrentFile(String url) {
        // Null and empty URLs never match, even when no track is shown and getCurrentItemUrl is
        // empty too.
        return url != null && url.length() > 0 && url.equals(getCurrentItemUrl());
    }

    /**
     * Records a cache state for url. With the audio service on this track, the service's current
     * position is stored along with it. Otherwise, -1, only the state is stored.
     */
    private void updateCacheState(String url, CacheItem.CacheState cacheState) {
        int position;
        if (url != null && this.audioCacheService != null && this.playlist != null) {
            // Uses the service's live position only when it plays this track; otherwise -1.
            if (this.isPlayingThisTrack()) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                this.audioCacheService.setProgressAndState(url, position, cacheState);
            } else {
                this.audioCacheService.setState(url, cacheState);
            }
        }
    }

    private void applyPlaybackState(AudioService.PlaybackState playbackState) {
        // The pause button shows only for Playing, taken straight from the broadcast state.
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
        CacheItem.CacheState state;
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            state = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            state = CacheItem.CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // Unlike syncPlaybackState, no saved position is restored after a stop here.
            resetProgress();
            stopBlinking();
            state = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.STOPPED);
        } else {
            if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            // Preparing and any other state leave the status line unchanged, apart from the
            // buffering message.
            return;
        }
        showCacheStatus(state);
    }

    /**
     * The stored cache state unless it is NONE or the service is unbound; e.g. DOWNLOADED with
     * fallback PLAYING gives DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState state;
        if (this.audioCacheService != null) {
            state = this.audioCacheService.getState(url);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    private void startBlinking() {
        // Starts the timer whatever the label state; each tick checks the label.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the label is forced visible so it does not stay hidden in the off phase;
        // nothing happens until the label has been looked up.
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            // Lookup is lazy; a layout without the bar is ignored.
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void refreshCacheState(String url) {
        // Does nothing while the cache service is unbound, so the status keeps its previous text.
        if (this.audioCacheService != null) {
            showCacheStatus(this.audioCacheService.getState(url));
        }
    }

    private void updateGotoCurrentTrackItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean isVisible = this.gotoCurrentTrackItem.isVisible();
            // Shown when the service plays this playlist on a track other than the shown one; the
            // menu is rebuilt only when visibility changes.
            boolean shouldShow = this.audioService != null && this.trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
            if (isVisible != shouldShow) {
                this.gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Set when any visibility actually changes, so the menu is not rebuilt for nothing.
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String currentItemUrl = getCurrentItemUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean cacheable = item != null && item.isRemote() && !this.audioCacheService.isDownloaded(currentItemUrl);
            if (this.downloadItem != null) {
                boolean isVisible = this.downloadItem.isVisible();
                boolean shouldShow = cacheable && isDownloadable(currentItemUrl);
                if (isVisible != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean isVisible = this.cancelDownloadItem.isVisible();
                // Cancel here needs DOWNLOADING; a queued item does not show it until
                // onPrepareOptionsMenu runs.
                boolean shouldShow = cacheable && isDownloading(currentItemUrl);
                if (isVisible != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean isVisible = this.deleteItem.isVisible();
                boolean shouldShow = this.audioCacheService.isDownloaded(getCurrentItemUrl());
                if (isVisible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        } else {
            // Without the cache service or a playlist every cache item is hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String text) {
        // Lookup is lazy; the blinker and stopBlinking depend on this field being set here.
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // STOPPED and READY clear the status line; other states show their description.
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                this.statusText.setText(cacheState.getDescription(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * The bar hides when complete: 50 of 100 stays visible, 100 of 100 and 0 of 0 hide it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusMessage(String text) {
        // Shows raw text, for messages that are not cache states.
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Only positive saved positions are applied; zero or less leaves bar and label as they were.
     */
    private void restoreCachedProgress(String url) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the string-array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
