/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays, and a cache service that downloads
 * files and keeps a state and a saved position for each URI. onStart takes the playlist from
 * Podcast599_PlaylistManager, picks the track from saved state or the TRACK_INDEX extra, binds
 * both services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters. The playlist, trackIndex and the two service references are the shared state the
 * helpers read, and getCurrentUri turns the first two into the URI used to match broadcasts and
 * query the cache. Buttons, the context menu and the options menu end in playWithMode,
 * pausePlayback or cache-service calls. The services answer through the receivers, which redraw
 * the status line, seek bar, play and pause buttons and menu visibility.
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

/**
 * Activity for a single episode; the overrides below answer the base class's questions about
 * parent navigation, toolbar, analytics names and layout.
 */
public class Podcast599_Episode extends MivorioActivity {
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex, and loadTrack
     * passes it to AppUtils.getActivityName to build the analytics category.
     */
    int podcastTypeId = -1;

    /**
     * May become the very Playlist object the audio service holds, adopted in the audio connection
     * callback when isSamePlaylist matches, so its current index then follows the service.
     */
    private Playlist playlist;
    /**
     * Index of the displayed episode, -1 until loadTrack accepts an index; it is separate from the
     * playlist's current index, which is the track the service is on.
     */
    private int trackIndex = -1;

    /**
     * Captured in onCreateOptionsMenu and toggled later by updateMenuItems and
     * updateGotoTrackItem; they stay null until the menu exists, which is why each use checks
     * them.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;
    /**
     * Static, so one value is seen by every instance; it gates the download entries in the context
     * menu and hides download, cancel and delete in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Single checker held for all instances and used by isParentReachable with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The bound flags are set when a connection is delivered; the binding flags mark a bind
     * request already issued, so onStart does not bind twice and onStop still unbinds a request
     * that has not connected yet.
     */
    private boolean audioBound = false;
    private boolean cacheBound = false;
    private boolean audioBinding = false;
    private boolean cacheBinding = false;

    /**
     * View references looked up lazily with findViewById on first use; statusText and seekBar are
     * cleared in onStop and found again later.
     */
    private ImageButton playButton, pauseButton;
    private ProgressBar downloadProgress;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, statusText;

    /**
     * Set from the binder in the connection callbacks and cleared on disconnect and in onStop, so
     * every use has to tolerate null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Mode used by the play button and the Play context item; onStart overwrites it on each start
     * from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Main-thread handler used only to delay the status refresh after a deletion broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they receive only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last toolbar colour received from onToolbarSwatchReady, used as the background of the
     * controls and the header.
     */
    private int toolbarColor;
    /**
     * Starting accent colour; applyToolbarColor replaces it with the swatch colour or the theme's
     * toolbar colour before tinting the controls.
     */
    private int accentColor = -536870913;

    /**
     * One instance of each listener, so setPlayPauseVisibility can swap which one the buttons
     * container uses without creating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The type string doubles as the analytics category for every Play event sent from the
     * listeners and menus below.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast599_activity_title);
    }

    /**
     * The layout supplies the music_controls stub and the other ids looked up throughout; each
     * lookup below tolerates a missing view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A toolbarColor of -1 leaves the two backgrounds untouched, while the accent is always passed
     * on, where -1 makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout topLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    /**
     * Looks the seek bar up once; callers then use the field directly, relying on this call having
     * filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state for uri unless the service is unbound or reports NONE, in
     * which case defaultState is returned; for example a downloaded file reports DOWNLOADED while
     * playing, and an uncached one reports the PLAYING default.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getState(uri);
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return defaultState;
    }

    /**
     * With -1 the accent is read from the theme named by the toolbar_theme attribute, and if that
     * attribute resolves to 0 the previous accentColor is kept. The play and pause icons are then
     * tinted with SRC_IN, which keeps each icon's shape and replaces its colour, and the time,
     * status, track and date labels take the same colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                accentColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, styleRes));
            }
        } else {
            accentColor = color;
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
        txt = (TextView) findViewById(R.id.status_text);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
        txt = (TextView) findViewById(R.id.track_text);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
        txt = (TextView) findViewById(R.id.date_text);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
    }

    /**
     * Reconciles this screen's playlist with the audio service's whenever the service connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if it has already been cleared, the
            // callback returns early and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Brings the seek bar, time labels and play/pause buttons in line with the service
            // before the playlist is reconciled.
            updateSeekBar();
            if (playlist != null) {
                // Three cases: the service holds the same playlist, so its object is adopted; it
                // holds a different one that is not preparing, playing or paused, so this one
                // replaces it; or it holds none, so this one is installed. A different playlist in
                // active use is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // service is playing current playlist, so use it
                        playlist = serviceList;
                    } else {
                        // service is playing different playlist
                        if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing && serviceList.playbackState != AudioService.PlaybackState.Paused) {
                            // Service is currently not playing anything
                            audioService.setPlaylist(playlist);
                            // Player type 2 is what the STATE_CHANGED receiver filters on, so
                            // setting it lets this screen react to the service's broadcasts for
                            // this playlist.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on the playlist and service just settled, so the options
                // menu is rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Blinking resumes only when the displayed track is the playlist's current
                    // one, the service is paused, and the service's item matches, so a paused
                    // episode looks paused again after reconnecting.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem current = playlist.getCurrentItem();
                            if (current != null && current.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's list only if it was
                // set up as player type 2 and its recorded activity class equals this class or its
                // owner name is contained in this class name; the service's current track is then
                // shown.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisClassName = Podcast599_Episode.this.getClass().getName();
                    if (thisClassName.equals(serviceList.activityClassName) ||
                            (thisClassName.contains(serviceList.ownerName))) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only drops the reference and the bound flag; the platform calls this when the service's
        // process is lost, not on unbindService.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Prepares the cache service once it connects and shows the displayed episode's cache state
     * and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and loads this podcast's cache file; onStart
                // repeats these two calls for an already bound service, and the cache receiver
                // reacts to a LOADED broadcast for either name.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast599_cache.dat");
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        refreshStatus(current.uri);
                        // The saved position is shown only when the service is not on this
                        // playlist and track; otherwise the live position from updateSeekBar and
                        // progressUpdater applies.
                        boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!playing) {
                            restoreSeekProgress(current.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on the cache state, so they
                    // are refreshed now that it can be read.
                    updateMenuItems();
                }
            }
        }

        // Clears the bound flag and reference; cacheBinding stays as it is until onStop.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Tick runnable given to BlinkTimer; between startBlinking and stopBlinking each run shows or
     * hides the current-time label and flips blinkVisible, and it does nothing before the label
     * has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: the seek bar and time move only when the service is on this
     * playlist and track, but the repost depends only on the service playing, so the loop ends at
     * the first run after playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaying && audioService.currentTrackIndex == trackIndex) {
                    // The position is in milliseconds; for example 65000 moves the bar to 65000
                    // and shows the time formatted from it.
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts the service so it keeps running when this screen unbinds, then binds if not yet
     * bound; when already bound no connection callback follows, so the seek bar is refreshed
     * directly.
     */
    private void startAudioService(Intent i) {
        startService(i);
        if (!audioBound) {
            audioBinding = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the item with group 0 and order 0 only when its id is not already in the menu, since
     * several branches of onCreateContextMenu can offer the same id.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int stringResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringResId);
        }
    }

    /**
     * Handles cache broadcasts for the displayed episode: LOADED is matched by cache file name,
     * STATUS_CHANGE by its FILE extra, and every other action by its FROM_URI extra, so broadcasts
     * about other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // LOADED matters only for the two cache files this screen loads, since either can
                // change whether the displayed episode counts as downloaded.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast599_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A finished download, or one found already cached, hides the progress bar,
                    // switches the menu toward delete and shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    // The playback position is stored together with the DOWNLOADED state, so the
                    // next play resumes there. -1, or an audio service not on this track, stores
                    // the state alone.
                    if (fromUri != null && cacheService != null && playlist != null) {
                        // For example, a download finishing while this track plays at 90000 ms
                        // stores 90000 together with DOWNLOADED; with the service elsewhere pos
                        // stays -1 and only the state is set.
                        int pos = -1;
                        if (isCurrentTrackActive()) {
                            pos = audioService.getPosition();
                        }
                        if (pos != -1) {
                            cacheService.setProgressAndState(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted notice stays for 4500 ms; the delayed runnable then shows
                    // PLAYING or PAUSED from the service, or the cache state when nothing plays or
                    // the service is unbound, and refreshes the menu.
                    showStatus(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                CacheItem.CacheState state;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        state = cacheService.getState(getCurrentUri());
                                        setStatusState(state);
                                    }
                                } else if (cacheService != null) {
                                    state = cacheService.getState(getCurrentUri());
                                    setStatusState(state);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast599_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A cancelled download shows CANCELLED and lets the download item return
                    // through updateMenuItems.
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A non-empty error message is formatted into the status line with
                    // error_message; otherwise the ERROR state's own description is shown.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URI in FILE and the state as an enum constant name;
                // CacheState.valueOf throws IllegalArgumentException for a name it does not
                // define.
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service: STATE_CHANGED sets buttons, blinking and status; POSITION_CHANGED
     * moves the seek bar and stores the position; TRACK_CHANGED follows the service to another
     * track; ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                // A missing player type reads as 0, which fails the type-2 check below.
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // only process Episode-style player for the displayed track
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // Only the Playing state shows the pause button; every other state shows play.
                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // Playing shows the recorded cache state when there is one, such as
                        // DOWNLOADED for a cached file, and PLAYING otherwise.
                        CacheItem.CacheState status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        setStatusState(status);
                        updateGotoTrackItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused makes the current time blink and shows PAUSED whatever the cache
                        // state.
                        startBlinking();
                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        setStatusState(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the seek bar to zero and falls back to STOPPED, which
                        // setStatusState renders as an empty line.
                        resetSeekBar();
                        stopBlinking();
                        CacheItem.CacheState status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        setStatusState(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for a remote item not yet in the cache; a local
                        // or cached item keeps its status while preparing.
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);
                            if (current != null) {
                                if (current.isRemote()) {
                                    if (cacheService == null || !cacheService.isDownloaded(current.uri)) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // For any other player type, track or item the controls go back to zero with
                    // play shown and blinking stopped, so no other episode's progress appears
                    // here.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }

            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // The position is also written to the cache service, so restoreSeekProgress and
                // the next play resume from it.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only while it holds this same playlist; a
                // missing extra reads as -1.
                int newIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error status is set only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the line, so an idle episode shows no status; any other state shows
     * its localized description.
     */
    private void setStatusState(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * Plays in the preferred mode, then logs a Play event with the fixed label Podcast599.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playWithMode(playMode);

            String category = getActivityTypeForAnalytics();
            String action = "Play";
            getActivityTitleForAnalytics();
            String label = "Podcast599";
            Analytics.trackEvent(category, action, label);
        }
    }

    /**
     * Delegates to pausePlayback, which ignores the tap unless the service is on this playlist and
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Builds the controls and wiring that do not depend on the services; the track itself is shown
     * from onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast599_activity_title);

        // With View.NO_ID, the inflated controls keep the id set in their own layout instead
        // of taking the stub's id. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated because they come from the inflated
        // controls; registering each for the context menu makes a long press open it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The container is registered as well; setPlayPauseVisibility later gives it the play or
        // pause click listener.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once per instance, as the -1 check keeps an earlier value.
        if (podcastTypeId == -1) {
            podcastTypeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast599");
        }

        if (savedInstanceState != null) {
            // Reads the index written by onSaveInstanceState; onStart fetches the playlist and
            // loads this index since trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                // load intent
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast599_PlaylistManager.getCurrentPlaylist();
                    loadTrack(index);
                }
            }
        }

        // Loads a banner into the bottom layout; onDelayedAdLoad repeats the same call.
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, bottomLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme accent until onToolbarSwatchReady delivers a swatch colour.
        applyToolbarColor(-1);
    }

    /**
     * Rebuilds the long-press menu from current cache and playback state with ids 11 to 19, which
     * onContextItemSelected handles; nothing beyond the title is added until the cache service is
     * bound and a playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null) {
            if (playlist != null) {
                AudioItem current = playlist.getItem(trackIndex);
                // A remote item with no cached copy gets download, cancel and stream choices; a
                // local or downloaded item gets plain play.
                boolean needsDownload = current != null && current.isRemote() && !cacheService.isDownloaded(getCurrentUri());
                if (needsDownload) {
                    // Download and play (11) and download (12) appear only when downloads are
                    // enabled and the state is not queued, downloading, downloaded or playing.
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                    // Cancel (13) appears while the item is queued or downloading.
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream (14) is offered unless the state is streaming, downloading,
                    // downloaded, playing or paused; for example a QUEUED item can still be
                    // streamed.
                    String q = getCurrentUri();
                    boolean ready = false;
                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getState(q);
                        ready = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING &&
                                status != CacheItem.CacheState.PAUSED;
                    }
                    if (ready) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause (16) needs this track playing in the service; stop (17) also appears
                    // while it is paused.
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // With no audio service isCurrentTrackActive returns false, so the condition
                    // holds and Play (15) is added.
                    if (audioService == null) {
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // Play is hidden only while this very track is playing in the service.
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive()) {
                            if (audioService.isPlaying()) {
                                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                            }
                        }
                        if (isCurrentTrackActive()) {
                            if (audioService.isPlaying() || audioService.isPaused()) {
                                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                }

                // Rewind (18) appears once the seek bar has moved past zero.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete (19) is offered whenever a cached copy exists, whichever branch ran
                // above.
                if (cacheService.isDownloaded(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Runs the action chosen from the context menu; ids without a case go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Rewind seeks the service to 0 only when it holds this playlist, stores 0 as the
            // saved position of the playlist's current item, and zeroes the bar only when the
            // displayed track is the one playing.
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem current = playlist.getCurrentItem();
                            if (current != null) {
                                cacheService.setProgress(current.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 15:
                // Plays in the preferred mode and logs the same Play event as the play button.
                playWithMode(playMode);

                String category = getActivityTypeForAnalytics();
                String action = "Play";
                getActivityTitleForAnalytics();
                String label = "Podcast599";
                Analytics.trackEvent(category, action, label);

                return true;

            // Downloads without autoplay; with the cache service unbound the same request goes out
            // as a DOWNLOAD intent, which also starts the service.
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // A fresh request code from RequestCodes keeps this PendingIntent apart from earlier
            // ones built from an equal intent; it is handed to the cache service as the autoplay
            // intent for this download.
            case 11:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast599.buildPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        category = getActivityTypeForAnalytics();
                        action = "Play";
                        getActivityTitleForAnalytics();
                        label = "Podcast599";
                        Analytics.trackEvent(category, action, label);
                    }
                }
                return true;

            // Deletes the cached copy directly or, when the service is unbound, through a DELETE
            // intent; the DELETED broadcast then updates the screen.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Cancelling works only through a bound cache service; with it unbound the choice
            // returns without effect.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14:
                // Stream (14) forces STREAM mode regardless of the preferred play mode.
                playWithMode(PlayerType.STREAM);

                category = getActivityTypeForAnalytics();
                action = "Play";
                getActivityTitleForAnalytics();
                label = "Podcast599";
                Analytics.trackEvent(category, action, label);

                return true;

            case 16:
                // Pause is sent only when this track is the one playing in the service.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop goes to the service as a STOP intent, and only when it holds this playlist.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Inflates the options menu and keeps the four items whose visibility changes later, then lets
     * the base class finish the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        MenuItem item;

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share is pinned to the action bar with the share icon.
        if (shareEnabled) {
            item = menu.findItem(R.id.share);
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
     * Recomputes visibility each time the menu is prepared, while updateMenuItems adjusts the same
     * items in between and invalidates only on change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // show goto current track item?
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Go to current track shows while the service holds this playlist and its current
                // index is set and differs from the displayed one; for example viewing index 2
                // while index 5 plays shows it.
                gotoTrackItem.setVisible(isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (!downloadEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String q = getCurrentUri();
            AudioItem current = playlist.getItem(trackIndex);
            // Download shows for a remote, uncached item whose state allows a download, cancel for
            // one queued or downloading, and delete for any cached copy.
            boolean needsDownload = current != null && current.isRemote() && !cacheService.isDownloaded(q);
            if (downloadItem != null) {
                downloadItem.setVisible(needsDownload && canDownload(q));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(needsDownload && isQueuedOrDownloading(q));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; each download and stop action mirrors its context-menu
     * counterpart.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.share:
                // Without a playlist the shared text is the activity title; with one, it is the
                // episode text built below.
                String text = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String item_title = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String dateString = current.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        // Details in parentheses join artist, album and date with commas in that
                        // order; for example title Ep with artist A and album B gives Ep (A, B),
                        // then a space and the URI. A date that DateParser cannot parse is left
                        // out.
                        if (hasArtist || hasAlbum || hasDate) {
                            item_title += " (";
                            if (hasArtist) {
                                item_title += artist;
                                if (hasAlbum) {
                                    item_title += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        item_title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                item_title += album;

                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        item_title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    item_title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            item_title += ")";
                        }
                        text = item_title + " ";
                        text += current.uri;
                    }
                    title = text;
                }

                // The text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(i);
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem current = playlist.getCurrentItem();
                            if (current != null) {
                                cacheService.setProgress(current.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Moves the screen to the playlist's current index, or explains in a toast why it
            // cannot.
            case R.id.goto_current_track:
                int currentIndex = -1;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Counts only DOWNLOADING; a QUEUED item returns false, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String q) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(q);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False when unbound; otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * allows a download, such as NONE, ERROR or CANCELLED.
     */
    private boolean canDownload(String q) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState status = cacheService.getState(q);
        boolean canDownload = status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
        return canDownload;
    }

    /**
     * False when unbound; true for the two states in which a download can still be cancelled.
     */
    private boolean isQueuedOrDownloading(String q) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(q);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Shows the item when a track is displayed, the service holds this playlist and the playlist's
     * current index differs from trackIndex; the menu is invalidated only when the visibility
     * actually changed.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // did goto track item visiblity change?
            boolean current = gotoTrackItem.isVisible();
            boolean changed = false;

            // show goto current track item?
            boolean newVisibleState = false;
            if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
                newVisibleState = true;
            }
            if (current != newVisibleState) {
                gotoTrackItem.setVisible(newVisibleState);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies visibility item by item and invalidates the options menu only if at least one item
     * changed; with the cache service unbound or no playlist, the three download items are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String q = getCurrentUri();
            AudioItem current = playlist.getItem(trackIndex);
            boolean needsDownload = current != null && current.isRemote() && !cacheService.isDownloaded(q);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = needsDownload && canDownload(q);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel here uses isDownloading, so an item that is still only queued does not
                // show cancel from this path.
                boolean isVisible = needsDownload && isDownloading(q);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = cacheService.isDownloaded(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Null or empty names never match, even when no episode is loaded and getCurrentUri returns
     * the empty string.
     */
    private boolean isCurrentFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(getCurrentUri())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes free text such as buffering or byte counts, where setStatusState writes a state
     * description.
     */
    private void showStatus(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 with no bar; playWithMode sends it as SEEK_TO and
     * stores it as the saved position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Key that links this screen to broadcasts and cache entries; the empty string when no
     * playlist or item is loaded.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            if (current != null) {
                return current.uri;
            }
        }
        return "";
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String q) {
        if (cacheService != null) {
            return cacheService.getState(q);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Leaves the status untouched while the cache service is unbound.
     */
    private void refreshStatus(String q) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getState(q);
            setStatusState(status);
        }
    }

    /**
     * Makes index the displayed episode and redraws everything from it; an index with no item
     * changes nothing, including trackIndex.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem current = playlist.getItem(index);
            if (current != null) {
                trackIndex = index;
                String title = current.title;
                String description = current.description;
                String dateString = "";
                // A parseable date shows as a relative span at minute resolution with
                // abbreviations; an unparseable one is shown as given, and a null or empty one
                // hides the date line.
                if (current.date != null) {
                    if (current.date.length() > 0) {
                        Date date = DateParser.parse(current.date);
                        Date now = new Date();
                        if (date != null) {
                            dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                        } else {
                            dateString = current.date;
                        }
                    }
                }
                String artistName = current.artist;
                TextView txt = (TextView) findViewById(R.id.title_text);
                if (txt != null) {
                    txt.setText(title);
                }

                txt = (TextView) findViewById(R.id.track_text);
                String positionDetails = "";
                if (trackIndex != -1 && playlist != null) {
                    // The position is one-based: trackIndex 2 in a 10-item playlist passes 3 and
                    // 10 to x_of_y.
                    positionDetails = getString(R.string.x_of_y, new Object[] {Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size())});
                    if (txt != null) {
                        txt.setText(positionDetails);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                txt = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (txt != null) {
                        txt.setText(dateString);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                txt = (TextView) findViewById(R.id.description_text);
                if (txt != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    String tmp = description;
                    if (tmp == null) {
                        tmp = getString(R.string.no_description);
                    }
                    txt.setText(tmp);
                }

                View artistLine = findViewById(R.id.artist_line);
                txt = (TextView) findViewById(R.id.artist_heading);
                TextView v = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown or hidden together,
                // depending on whether the artist name is non-empty.
                boolean showArtist = artistName.length() > 0;
                if (showArtist) {
                    if (txt != null) {
                        txt.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(artistName);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                // The download progress bar stays visible only if the new item is still
                // downloading.
                refreshStatus(current.uri);
                if (getCacheState(current.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item's duration is in seconds while the seek bar uses milliseconds: 125 sets
                // max 125000 and the total time from formatSeconds. A zero duration keeps the
                // previous max until updateSeekBar reads one from the service.
                if (current.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(current.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(current.duration * 1000);
                    }
                }

                // The saved position applies only when positive, so a fresh episode starts at
                // zero.
                resetSeekBar();
                restoreSeekProgress(current.uri);

                // Menu items, the goto item and the button state all depend on the new trackIndex,
                // so they are refreshed after it is set; the analytics category combines the
                // activity name from podcastTypeId, and the label is the episode title.
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastTypeId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Shows the cache's saved position for file when positive; zero or less leaves the bar as it
     * is, which is why loadTrack resets it first.
     */
    private void restoreSeekProgress(String file) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(file);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
            }
        }
    }

    /**
     * Only hides the bar; the FileDownloader PROGRESS handler is what shows it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Same state mapping as the STATE_CHANGED receiver, but read from the service on demand when
     * the displayed track changes; a track other than the one playing gets the play button and no
     * blinking.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            final boolean ourTrack = isCurrentTrackActive();
            setPlayPauseVisibility(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheItem.CacheState status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                setStatusState(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                setStatusState(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Unlike the receiver, Stopped here also restores the saved position after the
                // reset, so a stopped episode shows where it left off.
                resetSeekBar();
                restoreSeekProgress(getCurrentUri());
                stopBlinking();
                CacheItem.CacheState status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                setStatusState(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        if (current.isRemote()) {
                            if (cacheService == null || !cacheService.isDownloaded(current.uri)) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets progress to 0 and the time to 0:00; the bar's max is left untouched.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Compares with the playlist's current index alone, without asking the service, unlike
     * isCurrentTrackActive.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the service is bound, holds a playlist that matches this one, and its
     * currentTrackIndex equals trackIndex.
     */
    private boolean isCurrentTrackActive() {
        if (audioService != null && playlist != null) {
            // is current playlist playing?
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaying) {
                // is current track playing?
                if (audioService.currentTrackIndex == trackIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores PAUSED for the episode in the cache before sending the PAUSE intent, and does nothing
     * unless the service is on this playlist and track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isCurrent) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Lazy lookup of the current-time label, which the blinker also reads.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lazy lookup of the total-time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True means playing: the pause button shows, the play button hides, and taps on the container
     * pause; false reverses all three.
     */
    private void setPlayPauseVisibility(boolean visible) {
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
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Blinking marks the paused state; the blinker is created with the activity, so the null check
     * is a guard only.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the timer only when the label has been looked up, then forces it visible so a stop
     * midway through a cycle does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches, whatever its
     * playback state.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(serviceList);
        }
        return isPlaying;
    }

    /**
     * Playback needs trackIndex to be valid. The playlist is then handed to the service
     * as the episode player (type 2). Local and asset files always play. Remote items play if
     * cached; otherwise they stream or download according to playerType. Remote playback needs the
     * cache service bound, or a toast is shown.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // The service receives this playlist as player type 2 and is made active before
                // any branch runs, so even the download path changes what the service holds.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                AudioItem current = playlist.getItem(trackIndex);
                if (current != null) {
                    // Local and asset items play at once from the seek bar's position, which is
                    // also stored as the saved progress.
                    if (current.isLocalFile() || current.isAsset()) {
                        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int pos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                        if (cacheService != null) {
                            cacheService.setProgress(current.uri, pos);
                        }
                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        setStatusState(status);

                        startAudioService(intent);
                    } else if (!current.isLiveStream() && current.isRemote()) {

                        // Remote items need the cache service for every branch, since each reads
                        // or writes its state.
                        if (cacheService != null) {
                            if (cacheService.isDownloaded(current.uri)) {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                                cacheService.setProgress(current.uri, pos);
                                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                // A cached item normally shows PLAYING, but if the service is
                                // already streaming this same URI the status shows STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                setStatusState(status);

                                startAudioService(intent);
                            } else {
                                // Uncached in STREAM mode: plays from the network and shows
                                // STREAMING, or PLAYING if the service is already on this URI from
                                // a local file.
                                if (playerType == PlayerType.STREAM) {
                                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                                    int pos = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                                    cacheService.setProgress(current.uri, pos);
                                    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    setStatusState(status);

                                    startAudioService(intent);
                                } else {
                                    // Any other mode downloads with the autoplay flag set, storing
                                    // the seek position first; storage must be available, and a
                                    // refused download shows a toast.
                                    boolean canDownload = canDownload(current.uri);
                                    if (canDownload) {
                                        String file = current.uri;
                                        if (file != null && file.length() > 0) {
                                            boolean mounted = StorageUtils.isExternalStorageAvailable();
                                            if (mounted) {
                                                cacheService.setProgress(current.uri, getSeekPosition());

                                                if (!cacheService.download(file, true)) {
                                                    Toast.makeText(Podcast599_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(Podcast599_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(Podcast599_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar again, then mirrors the live service position when the service is
     * prepared on this track, or shows the cache's saved position otherwise; it also installs the
     * drag listener and sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentTrack = false;
            boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            if (currentPlaylist) {
                currentTrack = audioService.currentTrackIndex == trackIndex;
            }

            if (audioService.isPrepared() && currentTrack) {

                // progress is in milliseconds
                int duration = audioService.getDuration();
                // Max becomes the service's duration, replacing the value loadTrack derived from
                // the item's duration.
                seekBar.setMax(duration);

                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                // A zero or negative duration shows 0:00 as the total.
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem current = null;
                if (playlist != null) {
                    current = playlist.getItem(trackIndex);
                }
                if (cacheService != null && current != null) {
                    int pos = cacheService.getProgress(current.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A drag seeks the service only when it is on this track; otherwise the new position
            // is just stored in the cache, so the next play starts there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean currentTrack = false;
                        boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist) {
                            currentTrack = audioService.currentTrackIndex == trackIndex;
                        }

                        if (currentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only while the service plays this very track.
            setPlayPauseVisibility(audioService.isPlaying() && currentTrack);
        }
    }

    /**
     * Loads the track, reads the play mode, binds both services and registers the receivers;
     * onStop undoes the bindings and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast599_PlaylistManager when none is held; a saved trackIndex
        // wins over the launching intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast599_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent initialIntent = getIntent();
                if (initialIntent != null) {
                    int index = initialIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here with a START action and player type 2;
        // startAudioService starts it when playback begins, and audioBinding blocks a second
        // request while this one is pending.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT marking it as important
        // to this client.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: only the cache file selection is repeated.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadCacheFileIfNotMarked("Podcast599_cache.dat");
                }
            }
        }

        // Each receiver is created and registered once per start and set to null in onStop, so the
        // null checks prevent double registration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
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
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // The audio service has not connected yet at this point, so this mainly looks up the seek
        // bar; the connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Saves trackIndex under Track, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * For a reused instance: adopts the manager's current playlist if there is one and shows the
     * new TRACK_INDEX; -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast599_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // load the requested track
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Finishes the activity before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Only the blink timer is stopped here; services and receivers are released in onStop.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();

    }

    /**
     * Repeats the banner load into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, bottomLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks for the cache to be saved with the current reference before it is cleared below;
        // that reference may already be null.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds even a bind still pending, then resets flags and references so the next onStart
        // binds afresh.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached view lookups are dropped and redone lazily on next use.
        statusText = null;
        seekBar = null;
    }

    /**
     * Byte-level download progress for the displayed episode, plus cancel and error, both of which
     * also hide the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long currentProgress = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte counts are converted to progress units and the
                    // bar hides once progress reaches max; with a total of 0 only the byte count
                    // is shown.
                    if (total > 0) {
                        showStatus(TimeFormatter.formatProgress(context, currentProgress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(currentProgress);
                        int max = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatus(TimeFormatter.formatBytes(context, currentProgress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress report also refreshes the menu, so download and cancel track
                    // the cache state while the download runs.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

}
