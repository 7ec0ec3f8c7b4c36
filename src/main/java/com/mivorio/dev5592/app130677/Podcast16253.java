/*
 * Shows a podcast episode list from a Playlist and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService downloads, tracks and deletes cached
 * files. Both bindings are made in onStart and released in onStop, together with four local
 * broadcast receivers that feed player, cache and playlist-manager events back into the list. The
 * playlist is either built here from resource arrays or loaded and expanded by
 * Podcast16253_PlaylistManager. The manager hands its result back through a static
 * current-playlist slot and a broadcast. Context menu actions, permission prompts and track-info
 * dialogs all resolve to a track index in that playlist.
 */
package com.mivorio.dev5592.app130677;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, item-click and context-menu listener for both the list adapter
 * and the list helper. onItemClick and onCreateItemContextMenu therefore receive playlist indexes
 * directly, and onClick receives the player control buttons.
 */
public class Podcast16253 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    /**
     * Static, so one value serves every instance. When false, onCreateItemContextMenu offers
     * neither download entry (groups 11 and 12) for uncached remote tracks, though streaming and
     * the other entries are still added.
     */
    private static boolean allowDownloads = true;
    /**
     * Static checker consulted by isParentReachable, so one instance serves every copy of this
     * activity.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from the app accent colour. It is later passed to
     * AppUtils.getAppName when a share message falls back to naming the app.
     */
    int themeColor = -1;
    /**
     * Last text pushed into the track title view by setStatusText. It is saved under StatusText so
     * a recreated activity shows it again.
     */
    private String statusText;

    /**
     * The running lookup behind the getting-track-info dialog (id 3). It is cancelled when that
     * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo once a result
     * is delivered.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Vertical offset of the track-info dialog's scroll view. It is captured in
     * onSaveInstanceState, reapplied in onPrepareDialog by a posted scroll, and reset to 0
     * whenever a new result opens the dialog.
     */
    int trackInfoScrollY;
    /**
     * These six fields hold the text shown by the track-info dialog (id 2). fillTrackInfo writes
     * them, onPrepareDialog reads them, and each is saved and restored across recreation. A null
     * or empty value hides that field's heading, separator line and text view.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched; non-null only while a lookup is pending. When it
     * survives a recreation, onCreate sets forceReload so the playlist load is requested with a
     * max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Compared by isNewBadHtml against a live-stream URI to decide whether stream status is
     * downloaded again. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * The list's current playlist; null until onCreate builds it or the manager's LOADED or
     * EXPANDED broadcast supplies it. onServiceConnected may also replace it with the service's
     * own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays call for expansion by the playlist manager. Such a playlist is
     * loaded or expanded asynchronously, is given a refresh action, and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available. onCreate sets
     * it false, and each place that acts on it clears it after one use.
     */
    private boolean autoPlayPending;

    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when showRefreshProgress is called before the refresh menu item exists.
     * onCreateOptionsMenu then starts the spinner once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; its OK button and cancel clear it. On
     * recreation a true value makes onCreate request the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Setting type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * asynchronous permission prompts; -1 means nothing is pending. Each path that completes or
     * abandons a request resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Obtained once in onCreate and used by onStart and onStop to register and unregister the four
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Service instance taken from the binder; null until onServiceConnected and again after
     * onDestroy. Most actions check it and do nothing when it is null.
     */
    private AudioService audioService;
    /**
     * audioBound is true between connect and disconnect, while audioBindRequested covers the time
     * after bindService is called. onStart skips binding when either is set, and onStop unbinds
     * when either is set, even if the connection never completed.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache service instance; null before connecting and after onStop unbinds. Several
     * context-menu actions fall back to starting the cache service with an intent while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Same pair of flags as for the audio service: bound after the callback, requested from the
     * bindService call onward. onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheStatusSource cacheInfo;
    /**
     * Most recently started cache sync. Each audio connect, cache connect and matching LOADED
     * broadcast starts a new task in this field, and onStop cancels the one it holds.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView episodeList;
    protected LinearLayoutManager listLayoutManager;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by the shuffle and repeat feedback, so each new message replaces the text
     * of the same toast rather than creating another.
     */
    private Toast toast = null;

    private int customTitleColor = -536870913;
    private int customBodyColor = -536870913;

    /**
     * Gate the ringtone, notification-sound, alarm-sound and share actions in
     * onContextItemSelected. shareEnabled also decides whether each track's context menu gets a
     * share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by blinkTask on each run to flash the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Handler on the thread that creates the activity, the main thread; track-info callbacks post
     * their dialog changes through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Inflated content of the track-info dialog. onSaveInstanceState reads its scroll view and
     * onPrepareDialog fills its fields.
     */
    private View trackInfoView;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is read only
     * on a fresh launch and consumed once by whichever of onServiceConnected or
     * refreshPlaylistView first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item, or null when the menu is not built yet or has no refresh action.
     * showRefreshProgress and hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Updated only when the toolbar swatch reports a title colour other than -1.
     */
    private int toolbarColor;

    /**
     * On connect, reconciles this activity's playlist with the service's, starts a cache sync and
     * performs any pending auto-play. Disconnect only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; if get returns null, the playlist block
            // is skipped while audioBound is still set.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is kept. If it is the same playlist, this activity
                // adopts the service's instance and points the adapter at it so both share one
                // current index; if it is another playlist, neither side changes. Only an empty or
                // absent service playlist is replaced with this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 2 matches the PLAYER_TYPE extra sent by the play intents
                        // built in this class.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Sync cache states now that the player state is readable. The task changes
                // nothing unless the cache service is bound too.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-play waits for binding because playTrack needs the service. An explicit
                // track from the launching intent wins over autoPlayPending, which starts at track
                // 0. Both are cleared so the start happens once. Neither takes over playback that
                // is already running.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // playlist, serviceIdle is true and track 3 starts. If the service is paused on
                // this same playlist instead, nothing starts, but the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuild the menu so the go-to-current-track item reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, selects and loads the cache files, attaches the cache to the adapter as its
     * status source and starts a sync. On disconnect, the adapter is detached.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // These two cache file names are the ones AudioCacheServiceReceiver checks in its
            // LOADED branch, which starts another sync when either has loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast16253_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Re-activates the service when it already holds this playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        audioService.setActive(true);
                    }
                }
            }
            // The adapter exists only after refreshPlaylistView has run. A cache connection that
            // arrives earlier is picked up when refreshPlaylistView later creates the adapter or
            // sets the cache on it.
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            // If the audio connection already started a sync, a second one starts here and the
            // field now refers only to this newer task, which is the one onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detach the cache from the adapter so rows stop querying the disconnected service.
            cacheBound = false;
            cacheInfo = null;
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }

    };

    /**
     * Each run shows or hides currentTimeView in turn; nothing happens before that view has been
     * looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing. It stops rescheduling once playback stops or seekBar is
     * null, and does nothing at all without a service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int currentTime = audioService.getPosition();
                // A position of -1 means none is available: it is still passed to the seek bar,
                // but the label shows 0:00 instead of a formatted time.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(currentTime));
                    }
                } else {
                    seekBar.setProgress(currentTime);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * When the base class signals a delayed ad load, the banner is loaded into the same content
     * layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Overridden without calling super, so any user-leave handling in the base activity does not
     * run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntents that differ
     * only in extras are treated as the same by the system, so callers pass a fresh request code
     * from RequestCodes.next to keep each track's intent distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent iPlay = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent piPlay = PendingIntent.getService(context, requestCode, iPlay, 0);

        return piPlay;
    }

    /**
     * Builds the PLAY command for AudioService with the track index, player type 2, the playlist
     * id when a playlist is given, the manager's action prefix, the title when non-empty, and a
     * PendingIntent that asks the playlist manager to load Podcast16253_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent iPlay = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        iPlay.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        iPlay.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            iPlay.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        iPlay.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast16253_PlaylistManager.getActionPrefix());

        if ((trackTitle != null) && !trackTitle.isEmpty()) {
            iPlay.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
        }

        Intent iLoad = Podcast16253_PlaylistManager.createLoadIntent(context, "Podcast16253_playlist.json");
        // A separate request code keeps this load PendingIntent from matching any earlier one for
        // the same manager action.
        PendingIntent piLoad = PendingIntent.getService(context, RequestCodes.next(), iLoad, 0);
        iPlay.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", piLoad);
        return iPlay;
    }

    /**
     * Lower-cases the activity type, giving podcast_event.
     */
    private static String getEventCategory() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads an auto-play request on a
     * fresh launch, then either builds the playlist directly or requests a load from the playlist
     * manager. Service binding and the playback side follow in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16253_activity_title);

        episodeList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when only adapter contents change.
        episodeList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(listLayoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        // Set when a track-info lookup was pending before recreation, so the load below is
        // requested with a max age of 0.
        boolean forceReload = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                forceReload = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes straight into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack; after recreation the extra is ignored so the
        // same track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // manager, and any other playlist is built here from the resource arrays and shown at
        // once.
        if (!Podcast16253_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,R.array.Podcast16253_track_types, R.array.Podcast16253_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the info dialog was showing or a lookup was pending, else
                // 86,400,000 ms, which is 24 hours.
                reloadPlaylistIfStale(showingTrackInfo || forceReload ? 0L : 86400000L);
            } else {

                // Built synchronously from the track resource arrays with the same name, source,
                // repeat mode and detail activity that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast16253/podcast_playlist_83";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Podcast16253_track_files,
                        R.array.Podcast16253_track_titles, R.array.Podcast16253_track_descriptions, R.array.Podcast16253_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                // In onCreate both playlist and audioService are still null, so this resolves to
                // SEQUENTIAL.
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast16253_Episode";
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is already running, only a fresh start recomputes the expansion flags;
            // a recreated activity keeps the restored ones. The spinner is requested if the
            // manager is expanding, and showRefreshProgress defers it until the menu item exists.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,R.array.Podcast16253_track_types, R.array.Podcast16253_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Podcast16253_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Resolution order: this playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Share stays as an always-visible action with an explicit icon unless showShareAction is
     * false. Refresh is kept only when needRefreshAction is set, and a spinner requested earlier
     * is started as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;

        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the filled menu to the base class's three-argument variant.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Shows go-to-current-track only when the service holds this same playlist and the playlist's
     * current index is not -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean showMenuItem = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                showMenuItem = isPlaying && (currentTrack != -1);
            }

            menuItem.setVisible(showMenuItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. Shuffle items and repeat items without a playlist set
     * handled to false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean shown = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    // Same visibility rule as onPrepareDialog's menu check; when it fails, a toast
                    // reports that no track is current.
                    if (isPlaying && (currentTrack != -1)) {
                        Intent intent = new Intent(this, Podcast16253_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The episode screen is opened with CLEAR_TOP and the index after the
                        // playlist is placed in the manager's static slot.
                        Podcast16253_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.refresh:
                // Save the scroll position first; refreshPlaylistView restores it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast16253");
                break;

            // Repeat items need a playlist. They save silently, because setRepeatMode gets no
            // message here.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Message priority: the service's now-playing text plus its current item's URI, then a
            // label for this playlist's current item, then a generic line naming the app. Example:
            // text Episode 4 and URI ep4.mp3 give the listening_to string for Episode 4, a space,
            // then ep4.mp3.
            case R.id.share: {
                String msg = "";
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder text counts as no now-playing text.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            }

            // Shuffle changes only this playlist's mode; handled stays false so the base class
            // also sees the item.
            case R.id.shuffle_mode_off: {
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            // Stop goes to the service as its stop action intent rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track index and the group id the action, as set by
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean defaultHandled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {

                // Ringtone-type actions need write-settings access first and then the storage
                // permission. The pending type and track are carried through both prompts.
                case 1: // set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares a label built from the chosen track; a missing playlist or item shows an
                // error toast instead.
                case 4: // share
                    if (shareEnabled) {
                        int resId;
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msg = buildTrackLabel(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens dialog 3. onPrepareDialog for that dialog starts the
                // lookup, which later opens dialog 2 with the result.
                case 6: // show info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download-and-play applies only to remote, non-live items. The PLAY PendingIntent
                // goes with the download request, either through the bound cache service or, when
                // unbound, as AUTOPLAY_INTENT on a DOWNLOAD intent with AUTOPLAY true.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent piPlay = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                                if (piPlay != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, piPlay);
                                    } else {
                                        // Not bound to the cache service yet, so start the download directly
                                        intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", piPlay);
                                        startService(intent);
                                    }
                                    getEventCategory();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast16253");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Plain download uses the same remote, non-live check; the intent path sets
                // AUTOPLAY false and carries no play intent.
                case 12: { // download
                    Intent iCache = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    // Not bound to the cache service yet, so start the download directly
                                    iCache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    iCache.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    iCache.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                    if (iCache != null) {
                        startService(iCache);
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it this case does nothing.
                case 13: { // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Stream and play share one path, playTrack, which also seeks to any progress the
                // cache has saved.
                case 14: // stream
                    // fall through to next case

                case 15: // play
                    playTrack(trackIndex);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast16253");
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                case 16: // pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the service's current track, seeks to 0 and clears its saved progress. For
                // any other track, only the saved progress is cleared, which playTrack would
                // otherwise seek to. The list is redrawn only when one of these ran.
                case 18: { // rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete goes through the bound cache service, or as a DELETE intent with the
                // item's URI while unbound.
                case 19: { // delete
                    Intent iDelete = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                // Not bound to the cache service yet, so start the delete directly
                                iDelete = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                iDelete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    if (iDelete != null) {
                        startService(iDelete);
                    }
                    break;
                }

                default:
                    defaultHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            defaultHandled = super.onContextItemSelected(item);
        }
        return defaultHandled;
    }

    /**
     * Called once write-settings access is available. It asks for external storage write
     * permission if missing, showing a rationale first when the system advises it. The request
     * code is the setting type, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
     * notification and alarm. With the permission held, the tone is set at once and the pending
     * state cleared.
     */
    private void applyRingtoneWithPermission(int settingType, int trackIndex) {
        pendingPermissionType = settingType;
        pendingPermissionTrack = trackIndex;

        // check for required runtime permissions and request grant if needed
        final String writeStoragePerm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int writeStoragePermState = ContextCompat.checkSelfPermission(this, writeStoragePerm);
        if (writeStoragePermState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    writeStoragePerm)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionType equals settingType here and is
                                        // used as the request code.
                                        ActivityCompat.requestPermissions(Podcast16253.this,
                                                new String[]{writeStoragePerm},
                                                pendingPermissionType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button clears the pending
                                        // request.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{writeStoragePerm},
                        settingType);
            }
        } else {
            switch (settingType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows a prompt; on OK it opens the system screen for this package's write-settings access
     * with request code 50. onActivityResult then resumes through applyRingtoneWithPermission if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int settingType, int trackIndex) {
        pendingPermissionType = settingType;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback info every time the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Teardown runs in order: save the playlist, cancel the sync, unbind audio, detach the cache
     * from the adapter, request a cache save, unbind the cache, unregister every receiver, then
     * collapse the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved unless the manager reports it is already busy saving.
        if (playlistExpandable && !Podcast16253_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even one still pending, so onStart can bind again
        // cleanly.
        if (audioBound || audioBindRequested) {
            // Detach our existing connection.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Runs before audioCacheService is set to null in the next block, so the save request
        // still gets the instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references; they are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        // Collapse the refresh spinner and clear any pending request for it.
        hideRefreshProgress();
    }

    /**
     * Cancels a running track-info lookup and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is stored only while the info
     * dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the default play mode, binds both services unless already bound or binding, reselects
     * the cache files when the cache is still bound, and registers any receiver onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // If not already bound to AudioService, bind to it.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Bound without startService; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent startAudioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            startAudioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // If not already bound to AudioCacheService, start it and bind to it.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after this
            // activity unbinds. BIND_ADJUST_WITH_ACTIVITY ties its process priority to this
            // activity's visibility.
            Intent startAudioIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startAudioIntent);
            bindService(startAudioIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast16253_cache.dat");
            }
        }

        // Set up downloading broadcast receivers
        if (audioCacheReceiver == null) {
            // Cache broadcasts: downloaded, status change, already cached, deleted, loaded,
            // cancelled and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Set up audio service broadcast receivers
        if (audioServiceReceiver == null) {
            // Player broadcasts; the receiver ignores them unless the service holds this playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up ringtone set receiver
        if (setRingtoneReceiver == null) {
            // Ringtone service results: tone set and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * On return to an expandable playlist, an EXPANDED manager status starts a new expansion, and
     * SAVED requests a load with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast16253_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                reloadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static navigationChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 come from applyRingtoneWithPermission. Only a granted storage
     * permission sets the tone, using the track saved before the prompt. Pending state is cleared
     * after every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: { // set ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: { // set notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: { // set alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Code 50 is the write-settings screen. Its result code is not used; canWriteSettings is
     * checked again, and the ringtone flow resumes only if both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: { // ACTION_MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        applyRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as having a radio; PHONE_TYPE_NONE means no cellular
     * radio. setRingtoneFromTrack refuses only the ringtone type on such devices.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); earlier versions always
     * return true here.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Stores the first completely visible row, 0 when none is, plus the playlist's playback state
     * name and current index, in this activity's private preferences. commit writes synchronously
     * before returning.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
            if (activityPreferences != null) {
                SharedPreferences.Editor preferencesEditor = activityPreferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row; only the listIndex key is read back here.
     */
    private void restoreListPosition() {
        SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
        if (activityPreferences != null) {
            int firstVisibleItem = activityPreferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * True only when both exist and the service holds this same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE for
     * Podcast16253_playlist.json, the same file the load and expand paths use.
     */
    private void savePlaylist() {
        Intent iLoad = new Intent("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.action.SAVE", null, this, Podcast16253_PlaylistManager.class);
        iLoad.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast16253_playlist.json");
        Podcast16253_PlaylistManager.setCurrentPlaylist(playlist);
        startService(iLoad);
    }

    /**
     * Handles the player control buttons by view id. Play, pause and stop go to the service only
     * when bound. Previous and next go to the service when it holds this playlist; otherwise they
     * just move this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    startAudioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startAudioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(startAudioIntent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast16253");
                }
            } else {
                if (resId == R.id.pause) {
                    if (audioService != null) {
                        Intent startAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startAudioIntent);
                    }
                } else {
                    if (resId == R.id.stop) {
                        if (audioService != null) {
                            Intent startAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startAudioIntent);
                        }
                    } else {
                        if (resId == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                Intent startAudioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(startAudioIntent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (resId == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    Intent startAudioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(startAudioIntent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (resId == R.id.indicator_shuffle) {
                                    String shuffleMessage;
                                    // Toggles between SEQUENTIAL and SHUFFLE, with the message
                                    // naming the new state. Without a playlist the message still
                                    // shows although nothing changes.
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        shuffleMessage = getString(R.string.audio_shuffle_is_on);
                                        if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                    } else {
                                        shuffleMessage = getString(R.string.audio_shuffle_is_off);
                                        if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                    }
                                    if (toast == null) {
                                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                                    }
                                    toast.setText(shuffleMessage);
                                    toast.show();
                                } else {
                                    if (resId == R.id.indicator_repeat) {
                                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
                                        // OFF. A missing playlist or mode counts as OFF, so the
                                        // first tap selects ONE_TRACK.
                                        Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                        switch (repeat) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null never counts as new.
     * onPrepareDialog uses this to decide whether a live stream gets a status download.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Looks up the title view on first use; the text is kept in statusText even when the view is
     * missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False without a service or for a null or empty name; otherwise checks whether the path the
     * cache service gives for that name exists.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the UI thread over every playlist item the cache tracks. Pinned items whose
         * file is gone lose the pin; unpinned DOWNLOADED items are pinned if the file exists, else
         * reset to NONE. With the audio service bound it also restarts QUEUED downloads, marks
         * other PLAYING or STREAMING rows STOPPED, and sets the playing row to PLAYING, STREAMING
         * or PAUSED. Returns whether any state changed.
         */
        @Override
        protected Boolean doInBackground(Void ... params) {

            // Both references are read once and checked for null before any syncing starts.
            final Playlist localPlaylist = playlist;
            final AudioCacheService audioCacheService = Podcast16253.this.audioCacheService;
            boolean hasChanged = false;

            if ((localPlaylist != null) && (audioCacheService != null)) {
                // Storage mount state and download permission are read once per run and applied to
                // every item.
                final boolean externalMounted = StorageUtils.isExternalStorageAvailable();
                final boolean externalWritable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the one playing, rows are compared against
                    // AudioItem.empty() rather than the service's current item.
                    final AudioItem playingItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        // Checked per item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            final boolean isPlayingItem = audioItem.isSameAs(playingItem);

                            if (audioCacheService.isTracked(fromUri)) {

                                // Make sure it is cached if it is supposed to be

                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // Example: a pinned item whose file was removed, or any pinned
                                // item while storage is unmounted, is unpinned and marks the run
                                // as changed.
                                if (cacheItem.pinned) {
                                    // If the file is no longer cached, fix the state
                                    if (!(externalMounted && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setPinned(fromUri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalMounted && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED downloads restart only while downloads are allowed, and
                                // only for remote items that are not live streams.
                                if (externalWritable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote()) {
                                        // Restart it
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.download(audioItem.uri, false);
                                        }
                                    }
                                } else {
                                    // A row left PLAYING or STREAMING that is not the service's
                                    // current item in this playlist is set to STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistIsPlaying || !isPlayingItem) {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                            hasChanged = true;
                                        }
                                    }
                                }
                            }

                            // The current row follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves it as set
                            // above.
                            if (playlistIsPlaying && isPlayingItem) {
                                // Currently playing
                                if (audioService.isPlaying()) {
                                    final boolean isStreaming = audioService.isStreaming();
                                    final CacheItem.CacheState desiredCacheState = isStreaming
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setState(fromUri, desiredCacheState);
                                    hasChanged = true;
                                } else if (audioService.isPaused()) {
                                    final CacheItem.CacheState desiredCacheState = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setState(fromUri, desiredCacheState);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED corrections run.
                    final int numItems = playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;

                            if (audioCacheService.isTracked(fromUri)) {

                                // Make sure it is cached if it is supposed to be

                                final CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    // If the file is no longer cached, fix the state
                                    if (!(externalMounted && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setPinned(fromUri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalMounted && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cache = audioCacheService;
            }

            return hasChanged;
        }

        /**
         * Redraws the list only for a run that was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean hasChanged) {
            if (!isCancelled() && hasChanged) {
                if (episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a cellular radio; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String itemType = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Podcast16253.this, getString(R.string.unable_to_set_live_stream, itemType), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Podcast16253.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service to set ring tone
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast16253.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast16253.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String itemType = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Podcast16253.this, getString(R.string.unable_to_set_no_external_storage, itemType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds the listening_to text from the title, details in parentheses, a space and the URI.
     * Examples: artist A and album B give T (A, B) uri; album only gives T (B) uri; date only
     * gives T (date) uri; no details gives T uri. With no title only the URI is used, and with
     * neither the inserted label is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and shown as an abbreviated date
                            // without time.
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                label = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Creates the adapter on first call or rebinds it to the current playlist and cache, restores
     * the scroll position, then consumes any pending auto-play using the same idle test as
     * onServiceConnected. Whichever of binding or playlist arrival comes last therefore starts the
     * track.
     */
    private void refreshPlaylistView() {

        if (episodeList == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter == null) {
            // The activity serves as the adapter's click and context listeners; a null cache
            // service here is replaced on connect.
            adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16253);
            episodeList.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before handing newPlaylist to the service, copies the service's playback state into it. When
     * the service's playlist does not match this one but is the same playlist as newPlaylist, the
     * service's current track is also carried over. If it matches neither, the method returns
     * without touching the service.
     */
    private void setCurrentPlaylistFrom(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: a service index of 5 whose item no longer equals the service's
                    // current item is dropped; the current item's position in newPlaylist is used,
                    // found by equality and then by URI. An index of -1 leaves newPlaylist's
                    // current index unchanged.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to load Podcast16253_playlist.json with the given max age in milliseconds.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, the latter by
     * expanding.
     */
    private void reloadPlaylistIfStale(long maxAgeMillis) {
        Intent iLoad = new Intent("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.action.LOAD", null, this, Podcast16253_PlaylistManager.class);
        iLoad.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast16253_playlist.json");
        iLoad.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(iLoad);
    }

    /**
     * Builds a playlist shell with this screen's name, source, modes and detail activity, places
     * it in the manager's static slot, and sends the resource array ids for files, titles,
     * descriptions and types. SAVE_AFTER_EXPANDING names the same file the load path reads. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent iExpand = new Intent("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16253_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast16253/podcast_playlist_83";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast16253_Episode";
        Playlist newPlaylist = expander.build();
        Podcast16253_PlaylistManager.setCurrentPlaylist(newPlaylist);
        iExpand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16253_track_files);
        iExpand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16253_track_titles);
        iExpand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16253_track_descriptions);
        iExpand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16253_track_types);

        iExpand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast16253_playlist.json");
        iExpand.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(iExpand);
        showRefreshProgress();
    }

    /**
     * If the menu item does not exist yet, the request is remembered so onCreateOptionsMenu starts
     * the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Selects trackIndex in the playlist. If the adapter has an item there and the service is
     * bound, it gives the service this playlist and sends PLAY with the index and any saved cache
     * progress as SEEK_TO. The title view is looked up again later, and a bind is requested if the
     * service is not currently bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Start playing it
            Intent startAudioIntent = new Intent(audioService.getPlayAction(), null,this, audioService.getClass());
            startAudioIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A negative progress means none saved, so no seek is sent; 0 after a rewind sends
                // SEEK_TO 0.
                int posSeconds = audioCacheService.getProgress(audioItem.uri);
                if (posSeconds >= 0) {
                    startAudioIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", posSeconds);
                }
            }
            startService(startAudioIntent);
            trackTitleView = null;

            // Make sure we're connected to audio service
            if (!audioBound) {
                audioBindRequested = true;
                bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * With a non-empty download result, the title gains the current song after a blank line and
     * the status block lists online state, current and unique listeners, peak, maximum and
     * bitrate. Without one, only the item title and description are set and the status block is
     * empty. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String statusAndListeners;
        if ((result != null) && (result != DownloadResult.empty())) {
            String sep = System.getProperty("line.separator");

            // Example: item title T and song S give T, two line separators, then S; an empty song
            // title leaves just T.
            trackTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;

            statusAndListeners = new StringBuilder().append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep).append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(sep).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(sep).append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(sep).append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackTitle = item.title;
            statusAndListeners = "";
        }

        trackShoutcast = statusAndListeners;

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by lookup listeners. It clears the task and pending item at once, then on the main
     * thread closes the progress dialog, fills the fields, resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and playlist and stores its name under REPEAT_MODE in a
     * named preference file. A null or empty message skips the toast, which keeps the options-menu
     * path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {

        // Save the updated mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show status
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            if ((statusMessage != null) && (statusMessage.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Negative indexes are ignored. The playlist is placed in the manager's static slot, then the
     * episode screen is launched through AdLoader.showInterstitial with CLEAR_TOP and the index.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast16253_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast16253_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Each entry's group id is the action and its item id the track index, read back in
     * onContextItemSelected. With the cache bound, uncached remote items get download, cancel,
     * stream, pause, stop and rewind choices by cache and player state; other items get play,
     * pause, stop, rewind and delete. Share is added when enabled, and an invalid index gets
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set up the caching sub-menu
                if (audioCacheService != null) {
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                        // Not cached, so offer downloading and streaming
                        if (allowDownloads) {
                            final String fromUri = audioItem.uri;
                            boolean canDownload = false;
                            if (audioCacheService != null) {
                                CacheItem.CacheState state = audioCacheService.getState(fromUri);
                                // Example: a QUEUED, DOWNLOADING, DOWNLOADED or PLAYING item gets
                                // no download entries, while a STREAMING item still gets plain
                                // download but not download-and-play.
                                canDownload = (state != CacheItem.CacheState.QUEUED)
                                        && (state != CacheItem.CacheState.DOWNLOADING)
                                        && (state != CacheItem.CacheState.DOWNLOADED)
                                        && (state != CacheItem.CacheState.PLAYING);
                            }
                            if (canDownload) {
                                if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                            }
                        }

                        final String fromUri = audioItem.uri;
                        boolean isDownloading = (audioCacheService != null) && (audioCacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING);
                        if (isDownloading) {
                            // Show cancel download
                            menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }

                        boolean isStreamable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getState(audioItem.uri);
                            // Streaming is offered unless the item is already streaming,
                            // downloading, downloaded or playing.
                            isStreamable = (state != CacheItem.CacheState.STREAMING)
                                    && (state != CacheItem.CacheState.DOWNLOADING)
                                    && (state != CacheItem.CacheState.DOWNLOADED)
                                    && (state != CacheItem.CacheState.PLAYING);
                        }
                        if (isStreamable) {
                            menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                        }

                        boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack && audioService.isPlaying()) {
                            menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Rewind is offered for the current track once its position is past 0, or
                        // for any other track once the cache holds progress above 0.
                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        // This branch reads the playlist's stored playback state rather than the
                        // service. Example: a current track in Playing gets Pause and Stop but no
                        // Play; in Preparing it gets Play, Pause and Stop.
                        AudioService.PlaybackState playState = playlist.playbackState;
                        if (!isCurrentTrack || (playState != AudioService.PlaybackState.Playing)) {
                            menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if ((playState == AudioService.PlaybackState.Playing) || (playState == AudioService.PlaybackState.Preparing))
                                menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                            if (playState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                            }
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getProgress(audioItem.uri) > 0) {
                                menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete appears only for items the cache reports as downloaded.
                        if ((audioItem != null) && audioCacheService.isDownloaded(audioItem.uri)) {
                            // Downloaded, so offer to delete it
                            menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (shareEnabled) {
                    menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info from the fields; dialog 3 is an indeterminate progress dialog
     * whose cancel stops the lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cleans up only while a lookup task exists; the dialog is removed so
                // it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, shows each field or hides its heading, separator and text when empty. For
     * dialog 3, starts the lookup suited to trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // track info
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the newly set text has been laid
                        // out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) { // getting track info
            // Live streams download stream status only for a URI that isNewBadHtml reports as new;
            // otherwise the info dialog opens at once with an empty result. Assets are read
            // through a file descriptor and other items by URI. With no item the progress dialog
            // is just closed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener listener = new Podcast16253TrackInfoDownloadListener(this, item);
                        Downloader streamTask = new Downloader(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoCallbackImpl(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and file ep1.mp3 give audio/ep1.mp3; a null or
                        // empty folder uses ep1.mp3 alone.
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes redraw the
     * list, position changes update the seek bar and time label, and error messages go to the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Position arrives in milliseconds, the same unit progressUpdater feeds to the
                    // seek bar and formatMillis.
                    int seekPosMillisecs = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosMillisecs);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosMillisecs));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws on status change, toasts when a deleted file belongs to this playlist, toasts
     * non-empty error messages, and on a LOADED broadcast for either cache file starts a new sync
     * and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String sourceUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((sourceUrl != null) && (sourceUrl.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(sourceUrl);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                    Toast.makeText(Podcast16253.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // These names match the two cache files selected in onStart and in the cache
                // connection.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast16253_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast16253.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the prior
     * shuffle mode, reconcile it with the service, and rebuild the list and menu. LOADED also
     * saves it, and EXPANDED also stops the spinner. NOT_LOADED falls back to expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // isPlayer is computed against the old playlist before it is replaced, so the
                // service gets the new one only if it had none or held the same playlist.
                boolean isPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap so the previous playlist's shuffle mode carries over to the
                // new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast16253_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast16253_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);
                    refreshPlaylistView();
                    if (isPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast16253.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
