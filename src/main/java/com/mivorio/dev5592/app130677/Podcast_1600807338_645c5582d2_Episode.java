/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, seek, download, delete or share it. In onStart the screen binds to AudioService for
 * playback and to AudioCacheService for downloads and saved positions, and registers three local
 * broadcast receivers. onStop undoes all of this, so each start rebinds and re-registers from
 * scratch. The service callbacks and receivers keep the status text, seek bar, play/pause buttons
 * and option menu items up to date. trackIndex picks the shown item in playlist, and most helpers
 * compare it with the service's playlist and currentTrackIndex to decide whether the service is on
 * this episode. Either service reference can be null at any time, so nearly every method checks it
 * first.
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

// Class: Episode Screen (Single Podcast Episode Details)
public class Podcast_1600807338_645c5582d2_Episode extends MivorioActivity {

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. It is
     * used only for the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so the value is shared by every instance of this screen. It gates the download
     * entries in both the context menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Stays -1 until onCreate looks it up. showTrack uses it to build the analytics category name.
     */
    int episodeId = -1;

    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Tint used for the play/pause icons and the time, status, track and date texts. The
     * initializer holds until applyThemeColor stores a supplied or theme-derived color.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Index of the shown item in playlist, or -1 when none is shown. showTrack sets it only when
     * the item exists, and onCreate sets it from saved state. onSaveInstanceState saves it under
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * Set only once onServiceConnected gets a live service. Together with isBindingAudioService,
     * it stops onStart from binding a second time and tells onStop to unbind.
     */
    private boolean isAudioServiceBound;
    private boolean isBindingAudioService;
    private AudioService audioService;
    private boolean isCacheServiceConnected;
    /**
     * Set as soon as a bind is requested, before the connection arrives. A pending bind therefore
     * also blocks a repeat bind and is undone in onStop.
     */
    private boolean isBindingCacheService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    /**
     * Default play mode. Each onStart replaces it with the value from PodcastPreferences, and the
     * play button and the Play context item use it.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private ProgressBar downloadProgressBar;
    /**
     * Both listeners are kept as fields so updatePlayButtons can swap the buttons container's
     * click handler between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private TextView statusView;
    /**
     * The four menu items are null until onCreateOptionsMenu runs. Every method that toggles their
     * visibility checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by the blink runnable on every tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean timeBlinkVisible;
    /**
     * Holds the last toolbar swatch color applied to the controls and header backgrounds.
     */
    private int toolbarColor;

    /**
     * Decides on each connect whether this screen's playlist should replace the one the service
     * holds, then syncs the seek bar, menu and blinking with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference that may already be cleared. In
            // that case the method returns without marking the service as bound.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;

            isAudioServiceBound = true;
            refreshProgress();
            // With a playlist of its own there are three cases. An empty service playlist is
            // replaced. A different playlist is replaced only if it is not preparing, playing or
            // paused, so active playback elsewhere is left alone. An equal playlist is adopted as
            // the shared instance, so its current index and state come from the service.
            if (playlist != null) {
                Playlist currentPlayList = audioService.getPlaylist();
                if (currentPlayList == null || currentPlayList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (!playlist.isSamePlaylist(currentPlayList)) {
                    AudioService.PlaybackState playState = currentPlayList.playbackState;
                    if (playState != AudioService.PlaybackState.Preparing && playState != AudioService.PlaybackState.Playing && playState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    playlist = currentPlayList;
                }
                // Rebuilds the options menu, because goto_current_track depends on the service now
                // being known.
                supportInvalidateOptionsMenu();
                // If the service is paused on the very item shown here, the time label stops
                // blinking so it stays steady while paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // it is player type 2 and records this activity class, or an owner name contained
                // in the class name. It then shows the service's current track.
                Playlist currentPlayList = audioService.getPlaylist();
                if (currentPlayList != null && currentPlayList.size() > 0 && audioService.getPlayerType() == 2) {
                    String pageName = Podcast_1600807338_645c5582d2_Episode.this.getClass().getName();
                    if (pageName.equals(currentPlayList.activityClassName) || pageName.contains(currentPlayList.ownerName)) {
                        playlist = currentPlayList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears only the bound flag and the reference. isBindingAudioService is left as it is, so
        // onStop still unbinds if a bind was requested.
        public void onServiceDisconnected(ComponentName name) {
            isAudioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, the connection points the cache service at this podcast's cache file. It then
     * restores the cache status, the saved position and the download menu items for the shown
     * track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // The connection is marked as connected before the reference is checked. A cleared
            // reference therefore still counts as connected, and onStop still unbinds.
            isCacheServiceConnected = true;
            if (audioCacheService != null) {
                String audioCacheFilename = "audio_cache.dat";
                // Called with the shared file name first and then the per-podcast name, the same
                // order as in onStart. AudioCacheServiceReceiver's LOADED branch accepts both
                // names.
                audioCacheService.setCurrentFile(audioCacheFilename);
                audioCacheFilename = "Podcast_1600807338_645c5582d2_cache.dat";
                audioCacheService.setCurrentFile(audioCacheFilename);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String fileUri = item.uri;
                        refreshCacheStatus(fileUri);
                        // When the service is already on this track, refreshProgress shows the
                        // live position. The saved cache position is restored only when the
                        // service is not on this track, so it never overwrites live playback.
                        boolean isCurrentFile = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!isCurrentFile) {
                            restoreDownloadProgress(fileUri);
                        }
                    }
                    updateOptionsMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            isCacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with toolbar colors once a swatch is available. A status bar color of 0xffffffff
     * leaves the backgrounds unchanged. The text color is always passed on, and applyThemeColor
     * treats that same value as a request to resolve the color from the theme.
     */
    protected void onToolbarSwatchReady(int statusBarColor, int textColor) {
        if (statusBarColor != 0xffffffff) {
            toolbarColor = statusBarColor;
            // After the stub in onCreate is inflated, this id is looked up again as a
            // LinearLayout. A missing view is skipped.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Each tick applies timeBlinkVisible and then flips it. Starting from false, the first tick
     * hides the current time, the next shows it, and so on. The runnable does nothing until
     * setCurrentTimeText has looked up currentTimeView.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. The seek bar moves only when the
     * service is on this track, but the runnable reposts itself whenever the service is playing.
     * Once playback pauses or stops, the loop ends by itself.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentFile = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                if (isCurrentFile) {
                    int seekPos = audioService.getPosition();
                    // A position of zero or below shows 0:00 rather than a formatted time.
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        String timeText = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Update the progress bar again after 1 second
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the view up lazily. onStop clears seekBar, so the next call after a restart finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state and falls back to the given default only when that state
     * is NONE. For example, with no cache service the state is NONE, so a Playing state shows
     * PLAYING. If the cache reports DOWNLOADED, that is shown instead.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheStatus = audioCacheService != null ? audioCacheService.getState(fileUri) : CacheItem.CacheState.NONE;
        if (cacheStatus == CacheItem.CacheState.NONE) {
            cacheStatus = defaultStatus;
        }
        return cacheStatus;
    }

    /**
     * A textColor of 0xffffffff means no color was supplied, and the toolbar theme's color is
     * used. If the theme attribute resolves to 0, themeColor keeps its previous value. The result
     * tints both play/pause images with SRC_IN and colors five text views, skipping any that are
     * absent.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == 0xffffffff) {
            // No color given: take the text color of the toolbar theme
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                textColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
                themeColor = textColor;
            }
        }
        else {
            themeColor = textColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Gives the base activity the episode layout to install.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Sets up the layout, the controls and the track selection. Services and receivers are left to
     * onStart, and any saved track index is restored here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1600807338_645c5582d2_activity_title);

        // The controls start as a ViewStub. With NO_ID as the inflated id, the inflated root keeps
        // the id declared in episode_controls. The stub is hidden if inflation returns null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play button, the pause button and the buttons container lets a long
            // press open the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2");
        }

        // Restores the index written by onSaveInstanceState. The track is shown here only if a
        // playlist is already present; otherwise onStart shows it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Uses the launching intent's TRACK_INDEX only when a playlist exists and no track came
        // from saved state. This branch also swaps in the manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1600807338_645c5582d2_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedTrackIndex);
            }
        }

        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        com.mivorio.dev5592.app130677.AdLoader.loadBanner(this, bannerContainer);

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes the no-color value so the first tint comes from the toolbar theme.
        // onToolbarSwatchReady may replace it later.
        applyThemeColor(0xffffffff);
    }

    /**
     * Reloads the banner into the same container when the base activity triggers a delayed ad
     * load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        com.mivorio.dev5592.app130677.AdLoader.loadBanner(this, bannerContainer);
    }

    /**
     * Parent reachability is delegated to the shared static helper with the key "material".
     */
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1600807338_645c5582d2_activity_title);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes explicitly before the default back handling runs.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the episode menu and keeps references to the four items whose visibility changes
     * with playback and cache state. The share item is pinned to the toolbar with its icon, or
     * removed when sharing is disabled.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Starts the service first so it keeps running after this screen unbinds. It binds only if not
     * yet bound. When already bound no new connect callback arrives, so the progress is refreshed
     * directly.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!isAudioServiceBound) {
            isBindingAudioService = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshProgress();
        }
    }

    /**
     * Compares against the playlist's own current index, not the service's track. This holds even
     * when the service plays a different playlist.
     */
    private boolean isCurrentTrackIndex() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * An empty or null URI never matches. getCurrentUrl's empty fallback therefore never counts as
     * the current file.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl()));
    }

    /**
     * True whenever the service holds an equal playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds the track index check to isPlaylistPlaying. It says nothing about the playback state,
     * so callers still test isPlaying or isPaused.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isDownloading(String fileUri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            downloading = (audioCacheService.getState(fileUri) == CacheItem.CacheState.DOWNLOADING);
        }
        return downloading;
    }

    /**
     * False when no cache service is bound. Otherwise true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, including NONE, CANCELLED and ERROR.
     */
    private boolean isDownloadable(String fileUri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fileUri);
            if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * Unlike isDownloading, this helper also counts QUEUED, which the cancel entries use so a
     * queued download can be cancelled too.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        boolean  queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getState(fileUri);
            queuedOrDownloading = (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    /**
     * Falls back to NONE when no cache service is bound, the same fallback resolveCacheStatus
     * uses.
     */
    private CacheItem.CacheState getCacheState(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fileUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Skips ids already in the menu, so no entry is added twice if it was already present.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int resInfo) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, resInfo);
        }
    }

    /**
     * Builds the context menu from the shown track's cache and playback state. The header is set
     * before the service check, so with either service or the playlist missing, the menu holds
     * only the header and whatever the base class added.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;

        // Set the context menu header
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) return;

        // Menu ids: 11 download & play, 12 download, 13 cancel download, 14 stream,
        // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
        AudioItem item = playlist.getItem(trackIndex);
        // Remote episodes that are not yet cached get the download, cancel and stream entries.
        // Play (15) is offered only in the other branch, for local or already cached items.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl())) {
            if (downloadEnabled && isDownloadable(getCurrentUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean canStream = false;
            if (audioCacheService != null) {
                CacheItem.CacheState cacheState = audioCacheService.getState(getCurrentUrl());
                // Stream is offered only when the file is not already streaming, downloading,
                // cached, playing or paused. For example, a NONE or CANCELLED file qualifies, but
                // a DOWNLOADING one does not.
                canStream = (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED);
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // With no audio service, isPlayingThisTrack is false, so the condition short-circuits
            // and Play is always added.
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered once the seek bar has moved past zero, whether that position is live
        // or restored from the cache.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered whenever the shown URL is in the cache, in either branch above.
        if (audioCacheService.isDownloaded(getCurrentUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Plays the shown track in the mode read from preferences in onStart and records a Play
     * analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1600807338_645c5582d2");
        }
    }

    /**
     * Pauses only if the service is on this track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Returns the URI of the shown item, or an empty string when there is no playlist or no item
     * at trackIndex. The URI comparisons in the receivers never match that empty value.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * An index with no item is ignored, and trackIndex keeps its previous value. Otherwise the
     * method fills in the title, track number, date, description and artist, then rebuilds the
     * seek bar, status, menu and play controls for the new track.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    // A date that parses is shown relative to now with abbreviations, such as a
                    // few minutes or days ago. A date that fails to parse is shown as the raw
                    // string.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Track text is one-based. Index 2 in a playlist of 10 shows the x_of_y string
                    // filled with 3 and 10.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string. An empty one is shown as
                    // it is.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // item.artist must be non-null here, because its length is read directly. An empty
                // artist hides the heading, the divider line and the text.
                if (item.artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(item.artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                refreshCacheStatus(item.uri);
                // The download bar is kept only while this item is DOWNLOADING. Any other state
                // hides it when the track changes.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // duration is in seconds and the bar works in milliseconds, so it is
                        // multiplied by 1000. For example, 90 s gives a maximum of 90000, matching
                        // the millisecond positions the service reports.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The order matters. The bar is zeroed first, the saved cache position then
                // overrides the zero, and syncPlaybackState last applies live playback if the
                // service is on this track.
                resetSeekBar();
                restoreDownloadProgress(item.uri);
                updateGoToTrackItem();
                updateOptionsMenu();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Does nothing without a cache service, so the status text keeps whatever was shown before.
     */
    private void refreshCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getState(fileUri));
        }
    }

    /**
     * Reads the position the cache service stores through setProgress, in milliseconds like the
     * seek bar. A stored value of zero or less leaves the bar and label untouched.
     */
    private void restoreDownloadProgress(String fileUri) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(fileUri);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
            }
        }
    }

    /**
     * STOPPED and READY blank the status line. Every other state shows its own description text.
     */
    private void showCacheStatus(CacheItem.CacheState cacheStatus) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (cacheStatus == CacheItem.CacheState.STOPPED || cacheStatus == CacheItem.CacheState.READY) {
                statusView.setText("");
            }
            else {
                statusView.setText(cacheStatus.getDescription(this));
            }
        }
    }

    private void setStatusText(String statusText) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Syncs the three download-related items with the cache state and invalidates the menu only
     * when a visibility actually changes, so frequent progress broadcasts do not rebuild it each
     * time. On rebuild, onPrepareOptionsMenu applies its own rules (downloadEnabled, queued
     * state), so the final visibility comes from there.
     */
    private void updateOptionsMenu() {
        boolean isShowingMenu = (audioCacheService != null && playlist != null);
        boolean invalidate = false;
        if (isShowingMenu) {
            String fileUri = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items not yet in the cache. Delete depends
            // only on whether the file is cached.
            boolean useTransferService = (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUri));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean visibilityState = (useTransferService && isDownloadable(fileUri));
                if (isVisible != visibilityState) {
                    downloadItem.setVisible(visibilityState);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean visibilityState = (useTransferService && isDownloading(fileUri));
                if (isVisible != visibilityState) {
                    cancelDownloadItem.setVisible(visibilityState);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean visibilityState = (audioCacheService.isDownloaded(getCurrentUrl()));
                if (isVisible != visibilityState) {
                    deleteItem.setVisible(visibilityState);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // isShowingMenu is always false in this branch, so this call hides the item.
                deleteItem.setVisible(isShowingMenu);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles the numeric context menu ids listed in onCreateContextMenu. Any other id goes to the
     * base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 15:
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1600807338_645c5582d2");
                return true;
            case 14:
                // Streams regardless of the play mode chosen in preferences.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1600807338_645c5582d2");
                return true;
            case 16:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    // Stop goes to the service as a STOP intent through startService, so it does
                    // not depend on the binding. It is sent only when the service holds this
                    // playlist.
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    // Rewinds the service to 0 and resets the saved progress of the playlist's
                    // current item. The local bar is zeroed only when that item is also the shown
                    // track, because another track's bar would be wrong.
                    audioService.seekTo(0);
                    // If cache service is available, also set its cache position to new value
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent apart from earlier ones,
                        // so its extras for this track are not merged with older ones. The cache
                        // service fires it to start playback once the download completes.
                        int requestId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast_1600807338_645c5582d2.playPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUrl(), false, true, autoPlayIntent);
                        }
                        else {
                            // Without a bound cache service, the same download is requested
                            // through a start intent carrying the URI, the autoplay flag and the
                            // pending intent.
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1600807338_645c5582d2");
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    // A plain download without autoplay, either through the bound service or
                    // through a start intent.
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancelling needs the bound service; without it the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles toolbar items. Rewind, delete, stop, download and cancel mirror the context menu
     * cases. goto_current_track jumps to the playlist's current index or shows a toast when there
     * is none.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else {
                        showTrack(currentTrackIndex);
                    }
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.share:
                // Builds the share text from the shown item's title, an optional parenthesised
                // artist, album and date, and its URI. For example, title T, artist A and album B
                // with no date give "T (A, B) " followed by the URI. Without a playlist, the
                // activity title is shared instead.
                String trackText = "";
                String albumText = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        trackText = shareItem.title;
                        String artistText = shareItem.artist;
                        String albumName = shareItem.album;
                        String dateText = shareItem.date;
                        boolean hasArtist = (artistText != null && artistText.length() > 0);
                        boolean hasAlbum = (albumName != null && albumName.length() > 0);
                        boolean hasRelease = (dateText != null && dateText.length() > 0);
                        if (hasArtist || hasAlbum || hasRelease) {
                            trackText += " (";
                            if (hasArtist) {
                                trackText += artistText;
                                if (hasAlbum) {
                                    trackText += ", " + albumName;
                                }
                                if (hasRelease) {
                                    Date releaseDate = DateParser.parse(dateText);
                                    if (releaseDate != null) {
                                        // The date is formatted with abbreviations and appended
                                        // only when it parses. A date string that fails to parse
                                        // adds nothing.
                                        String dateString = DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackText += ", " + dateString;
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                trackText += albumName;
                                if (hasRelease) {
                                    Date releaseDate = DateParser.parse(dateText);
                                    if (releaseDate != null) {
                                        String dateString = DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackText += ", " + dateString;
                                    }
                                }
                            }
                            else if (hasRelease) {
                                Date releaseDate = DateParser.parse(dateText);
                                if (releaseDate != null) {
                                    String dateString = DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    trackText += dateString;
                                }
                            }
                            trackText += ")";
                        }
                        trackText += " ";
                        trackText += shareItem.uri;
                    }
                    albumText = trackText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and offered to any app that
                // handles plain-text ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, albumText));
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes item visibility on every menu rebuild. Go-to-current-track appears only when the
     * service holds this playlist and its current index is set and differs from the shown track.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentTrackItem.setVisible(false);
            }
            else {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlayingPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
        }
        // With downloads disabled, no cache service or no playlist, all three download items are
        // hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean useTransferService = (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUri));
            if (downloadItem != null) {
                downloadItem.setVisible(useTransferService && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(useTransferService && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUrl()));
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
     * Reloads the playlist, shows the track, reads the play mode, binds both services and
     * registers the receivers. onStop undoes every step, so each start begins from an unbound
     * state.
     */
    public void onStart() {
        super.onStart();

        // The manager's current playlist is used only when none is held yet. A playlist adopted
        // from the service in an earlier session is kept.
        if (playlist == null) {
            playlist = Podcast_1600807338_645c5582d2_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A remembered track wins over the intent. The intent's TRACK_INDEX is used only when
            // no track was shown yet, and -1 there means none was chosen.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedTrackIndex != -1) {
                        showTrack(selectedTrackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started here. startAudioIntent starts it when the
        // user plays.
        if (!isAudioServiceBound && !isBindingAudioService) {
            isBindingAudioService = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound with BIND_IMPORTANT. If it is already
        // connected, it is only pointed at this podcast's cache files again, in the same order as
        // the connect callback.
        if (!isCacheServiceConnected && !isBindingCacheService) {
            isBindingCacheService = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (isCacheServiceConnected && audioCacheService != null) {
            String audioCacheFilename = "audio_cache.dat";
            audioCacheService.setCurrentFile(audioCacheFilename);
            audioCacheFilename = "Podcast_1600807338_645c5582d2_cache.dat";
            audioCacheService.setCurrentFile(audioCacheFilename);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // On a first start neither service is bound yet, so this finds the seek bar and returns.
        // The connect callback calls it again once the audio service arrives.
        refreshProgress();
    }

    // Synchronize play controls with audio service state.
    private void syncPlaybackState() {
        // Without a bound audio service the controls are left as they are.
        if (audioService == null) return;

        final boolean ourTrack = isPlayingThisTrack();
        // The pause button shows only when the service is playing this very track. For another
        // track, the play button is shown and blinking stops.
        updatePlayButtons(audioService.isPlaying() && ourTrack);
        if (!ourTrack) {
            stopBlinking();
            return;
        }

        AudioService.PlaybackState playState = audioService.getPlaybackState();
        CacheItem.CacheState cacheStatus;

        // Each PlaybackState maps to a fixed display. Playing blinks and shows the cache state, or
        // PLAYING. Paused stops blinking and shows PAUSED. Stopped shows the saved position and
        // blinks.
        // Preparing blinks and shows buffering only for remote files not in the cache.
        // AudioServiceReceiver repeats this mapping for broadcasts, so the two must change
        // together.
        if (playState == AudioService.PlaybackState.Playing) {
            refreshProgress();
            startBlinking();
            cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
            showCacheStatus(cacheStatus);
        }
        else if (playState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else if (playState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            restoreDownloadProgress(getCurrentUrl());
            startBlinking();
            cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            showCacheStatus(cacheStatus);
        }
        else if (playState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Looks the label up lazily. This lookup is also what lets startBlinking and the blink
     * runnable work, since both skip a null label.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Returns the seek bar's position in milliseconds, or 0 without a bar. playTrack sends it as
     * SEEK_TO and stores it as the cache progress.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Unlike onPrepareOptionsMenu, this check uses the playlist's own current index. The menu is
     * invalidated only when visibility changes.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean visibilityState = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrackIndex());
            if (isVisible != visibilityState) {
                goToCurrentTrackItem.setVisible(visibilityState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts. State changes are applied only for player
     * type 2 when the broadcast item equals the playlist's current item and that item is the shown
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                boolean currentItemMatches = (currentAudioItem != null && playlist != null && playlist.getCurrentIndex() == trackIndex && currentAudioItem.isSameAs(playlist.getCurrentItem()));
                if (playerType == 2 && playlist != null && currentItemMatches) {
                    // newState must be the name of a PlaybackState constant; valueOf throws for
                    // any other or a null name. The branches below repeat syncPlaybackState's
                    // mapping, except that Stopped does not restore the cached position.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(newState);
                    CacheItem.CacheState cacheStatus;
                    updatePlayButtons(playState == AudioService.PlaybackState.Playing);
                    if (playState == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheStatus);
                        if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                            updateGoToTrackItem();
                        }
                    }
                    else if (playState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (playState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheStatus);
                    }
                    else if (playState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                else {
                    // A state change for any other player or item treats this track as idle: the
                    // bar returns to zero, the play button shows and the time blinks.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only for the shown URL. The cache service also
                // stores each position, so the track resumes there later.
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        String timeText = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(timeText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it plays this playlist and the
                // index actually changed.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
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
     * Mirrors cache service events for the shown track into the status line, download bar and
     * menu. Every branch except LOADED ignores URIs other than getCurrentUrl.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // LOADED matches the two cache file names this screen passes to setCurrentFile.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1600807338_645c5582d2_cache.dat"))) {
                    updateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the
                    // menu updated and the status shown as DOWNLOADED.
                    hideDownloadProgress();
                    updateOptionsMenu();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this track, and then only the
                        // state is stored. Otherwise the service's current position is saved
                        // together with DOWNLOADED.
                        int seekPos = -1;
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.DOWNLOADED;
                        if (isPlayingThisTrack()) {
                            seekPos = audioService.getPosition();
                        }
                        if (seekPos != -1) {
                            audioCacheService.setProgressAndState(fromUri, seekPos, cacheStatus);
                        }
                        else {
                            audioCacheService.setState(fromUri, cacheStatus);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // Shows the deleted message and a toast, then replaces the message after 4500 ms.
                // The new status is PLAYING or PAUSED if the service reports it, otherwise the
                // cache state.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // Update status after a period of time
                    if (handler != null) {
                        // The runnable may run after onStop, so it checks both service references,
                        // which are null by then.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                }
                                updateOptionsMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1600807338_645c5582d2_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    // The status extra must name a CacheState constant; valueOf throws for any
                    // other value.
                    String cacheStatusValue = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (cacheStatusValue != null) {
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(cacheStatusValue);
                        showCacheStatus(cacheStatus);
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Shows byte-level download progress, cancellation and errors for the shown URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, the text reads x of y and the bar is scaled through
                    // toProgressUnits. With a total of 0 (unknown), only the byte count is shown
                    // and the bar is left as it was.
                    if (totalBytes > 0) {
                        String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(text);
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    }
                    else {
                        String text = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(text);
                    }
                    updateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    // After an error, the bar is hidden whether or not a message was supplied.
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
        }
    }

    /**
     * Tears down everything onStart set up, so the next onStart starts clean.
     */
    public void onStop() {
        super.onStop();

        // Runs before the cache service reference is cleared, so the save request still receives
        // the bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds when bound or when a bind is still pending. Both flags are cleared so onStart
        // binds again.
        if (isAudioServiceBound || isBindingAudioService) {
            // Unbind from the service
            unbindService(audioServiceConnection);
            isAudioServiceBound = false;
            isBindingAudioService = false;
            audioService = null;
        }
        if (isCacheServiceConnected || isBindingCacheService) {
            // Unbind from the service
            unbindService(cacheServiceConnection);
            isCacheServiceConnected = false;
            isBindingCacheService = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again. refreshProgress and
        // getSeekBar re-find the seek bar.
        statusView = null;
        seekBar = null;
    }

    public void onDestroy() {
        // Stops the blink timer so it no longer toggles the label once the activity is gone.
        stopBlinking();
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track", the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Handles a new launch while this activity is reused. The stored intent is replaced so later
     * getIntent calls see it. The manager's playlist is adopted if present. A TRACK_INDEX of -1
     * keeps the shown track.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1600807338_645c5582d2_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedTrackIndex != -1) {
                showTrack(selectedTrackIndex);
            }
        }
    }

    /**
     * The bar hides itself once value reaches maxValue. For example, 40 of 100 is visible, while
     * 100 of 100 is GONE.
     */
    private void updateDownloadProgress(int value, int maxValue) {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(maxValue);
            downloadProgressBar.setProgress(value);
            downloadProgressBar.setVisibility(value < maxValue ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. After starting, the label is forced
     * visible so each blink cycle starts from a shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and always sets the label to 0:00, even when the bar is absent.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the seek bar on each call, because onStop clears it. A prepared service on this
     * track supplies the duration and position. Otherwise the position saved in the cache service
     * is shown.
     */
    private void refreshProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentFile = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentFile) {
                // The maximum comes from the service duration in milliseconds, replacing the
                // seconds-based maximum showTrack set from item.duration.
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormatter.formatMillis(seekPos);
                    setCurrentTimeText(timeText);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second poll, which stops by itself when playback ends.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int seekPos = audioCacheService.getProgress(item.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        String timeText = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // Reinstalled on every refresh. A user drag seeks the service only when it is on this
            // track, but the value is always stored as cache progress. A drag on an idle track
            // therefore becomes the SEEK_TO of the next play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentFile = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
                        if (isCurrentFile) {
                            audioService.seekTo(progress);
                        }
                        String timeText = TimeFormatter.formatMillis(progress);
                        setCurrentTimeText(timeText);
                        if (audioCacheService != null) {
                            String fileUri = getCurrentUrl();
                            audioCacheService.setProgress(fileUri, progress);
                        }
                    }
                }
            });
            updatePlayButtons(audioService.isPlaying() && isCurrentFile);
        }
    }

    /**
     * The buttons container takes the click handler of whichever button is visible, so a tap
     * anywhere in it pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays the shown track in the given mode. A null playlist or an invalid index does nothing. A
     * bound service first gets this playlist, player type 2 and active status, even when the item
     * ends up being downloaded instead.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null) return;

        if (playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }
            // Local files and assets play directly. Remote items depend on the cache: a cached
            // file plays, STREAM mode streams, and anything else downloads with autoplay.
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // The current seek bar position is sent as SEEK_TO and stored in the cache
                // service, so playback resumes where the bar stands.
                int seekToPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekToPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekToPosition);
                }
                showCacheStatus(CacheItem.CacheState.PLAYING);
                startAudioIntent(intent);
            }
            else if (!item.isLocalFile() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekToPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekToPosition);
                        audioCacheService.setProgress(item.uri, seekToPosition);
                        boolean isCurrentFile = audioService == null ? false : isCurrentFile(audioService.getCurrentItem().uri);
                        CacheItem.CacheState currentState;
                        // STREAMING is shown only when the service already streams this same URL.
                        // A new or local playback shows PLAYING.
                        if (isCurrentFile && audioService.isStreaming()) {
                            currentState = CacheItem.CacheState.STREAMING;
                        }
                        else {
                            currentState = CacheItem.CacheState.PLAYING;
                        }
                        showCacheStatus(currentState);
                        startAudioIntent(intent);
                    }
                    else if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekToPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekToPosition);
                        audioCacheService.setProgress(item.uri, seekToPosition);
                        boolean isCurrentFile = audioService == null ? false : isCurrentFile(audioService.getCurrentItem().uri);
                        CacheItem.CacheState currentState;
                        // PLAYING is shown when the service already plays a local copy of this
                        // URL. Otherwise the status is STREAMING.
                        if (isCurrentFile && audioService.isPlayingLocalFile()) {
                            currentState = CacheItem.CacheState.PLAYING;
                        }
                        else {
                            currentState = CacheItem.CacheState.STREAMING;
                        }
                        showCacheStatus(currentState);
                        startAudioIntent(intent);
                    }
                    else {
                        // Download & play
                        if (isDownloadable(item.uri)) {
                            String fileUri = item.uri;
                            if (fileUri != null && fileUri.length() > 0) {
                                // Check if external storage is available
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    int seekToPosition = getSeekPosition();
                                    audioCacheService.setProgress(item.uri, seekToPosition);
                                    boolean downloadQueued = audioCacheService.download(fileUri, true);
                                    if (!downloadQueued) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                else {
                    // A remote item cannot be played without the cache service, so a toast reports
                    // it.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this track. The cache state is set to PAUSED before the
     * PAUSE intent is sent, so that state is stored even before the service broadcasts the change.
     */
    private void pausePlayback() {
        boolean pauseRequired = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        if (pauseRequired) {
            // If cache service is available, set cache state to paused
            if (audioCacheService != null) {
                String fileUri = getCurrentUrl();
                audioCacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
}
