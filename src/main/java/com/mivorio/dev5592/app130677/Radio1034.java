/*
 * Runs a radio playlist screen: it gets a playlist, either from resource arrays or through
 * Radio1034_PlaylistManager load, expand and save requests, shows it in a RecyclerView and drives
 * playback by sending intents to AudioService. onStart binds the service and registers three local
 * broadcast receivers, and onStop undoes both, so service state, position, now-playing text and
 * manager results reach the controls and rows only while the screen is started. The manager hands
 * playlists over through its static current-playlist slot. Context-menu actions share tracks, show
 * track info fetched by background tasks, manage cached downloads or set device sounds after
 * permission checks.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the View.OnClickListener for the transport and indicator controls, dispatching by view
 * id in onClick, and as the row-click and context-menu listener for the playlist list and its
 * adapter.
 */
public class Radio1034 extends MivorioActivity
        implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {
    /**
     * Accent index from AppUtils.getAccentColor, resolved in onCreate only while it is still -1;
     * the share actions pass it to AppUtils.getAppName to build their fallback text.
     */
    int themeIndex = -1;
    /**
     * Set when onRetainCustomNonConfigurationInstance runs and cleared again in onPause.
     */
    private boolean retainingConfig;
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Sound type waiting on a permission outcome: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position of the track to set as a device sound and
     * pairs with pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Refresh action state
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once it finds the item. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * when it is false onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it. It is
     * saved across recreation and, when set, makes onCreate reload the playlist with a zero max
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Chooses how the playlist is obtained. Expandable playlists go through
     * Radio1034_PlaylistManager load, expand and save requests; the others are built directly from
     * resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    // Track info stuff
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. onPrepareDialog hides a section's heading, line and
     * value when its text is null or empty. All of them survive recreation through
     * onSaveInstanceState.
     */
    String trackInfoArtist, trackInfoTitle, trackInfoYear, trackInfoAlbum, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose track info is being fetched. onPrepareDialog for dialog 3 reads it, and it is
     * saved so a recreated activity can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running track-info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the download and
     * shows its info with an empty result. Being volatile, a write made on one thread is visible
     * on the others.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Auto-play stuff
    private boolean autoPlayOnStart;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a playlist and the service
     * consumes it and resets it to -1, so auto-play is attempted once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reused by showToast, so rapid toggles replace the message instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Keeps this initial value when applyToolbarColor resolves no toolbar theme; otherwise it is
     * overwritten with the theme colour or the swatch title colour.
     */
    private int themeColor = -536870913;
    /**
     * Recomputed on every applyToolbarColor call, starting from themeColor.
     */
    private int themeAccentColor = -536870913;

    private CacheStatusSource cacheHolder;
    /**
     * The list shown on screen. It may be replaced by the audio service's own instance when both
     * describe the same playlist, so index and state changes are shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Gates the context-menu entries. With these values onCreateItemContextMenu offers share but
     * not ringtone, notification or alarm, and onContextItemSelected checks the same flags again.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareAction = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Audio service stuff.
    private AudioService audioService;
    /**
     * Receives the audio service once it is bound, reconciles the service's playlist with this
     * screen's list and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service over through a reference, so later steps test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, so the title and time show before any playlist swap
            // below.
            updatePlaybackUi();
            // A paused service on this playlist makes the time text blink, as the Paused broadcast
            // would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Three cases. If the service holds the same non-empty playlist, this screen
                // adopts the service's instance and the adapter switches to it. If the service
                // holds nothing or an empty list, it is given this one. A different playlist in
                // the service is left alone.
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setActive(false);
                }
                // Idle means stopped, or paused on a different playlist. For example, a service
                // paused on this same playlist is not idle, so auto-play does not override it.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent takes priority over the plain start-at-track-0
                // request. Both flags are cleared even when the service was busy, so auto-play is
                // tried only once.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; playTrack binds again
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind twice. onStop unbinds when either flag is set and clears both.
     */
    private boolean bindPending = false;

    // Cache service stuff.
    private AudioCacheService audioCacheService;
    /**
     * Receives the cache service, points it at its working file and then asks it to load this
     * screen's cache file through loadCacheFileIfNotMarked.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Radio1034_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag and cacheHolder; the audioCacheService field itself is left as it
            // was.
            cacheBound = false;
            cacheHolder = null;
        }
    };
    private boolean cacheBound;
    /**
     * Background cache reconciliation. onStop cancels it, so its onPostExecute skips the list
     * refresh.
     */
    private CacheSyncTask cacheTask;

    /**
     * Local, in-process broadcasts carry service and playlist-manager events to this screen.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The receivers below are created and registered in onStart, then unregistered and nulled in
     * onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // UI stuff.
    private int swatchColor;
    /**
     * Looked up lazily. Several helpers fetch them again when null, because they come from the
     * inflated control stub and may be absent.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;

    /**
     * Visibility the blink timer applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from background-task
     * callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from the service position, then reschedules itself one
     * second later only while the service is playing, so a pause or stop ends the loop. It posts
     * through the seek bar when that exists, otherwise through the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio1034.this.audioService != null) {
                if (Radio1034.this.seekBar != null) {
                    int position = Radio1034.this.
                            audioService.getPosition();
                    // A position of -1 means none is available; the bar receives -1 unchanged and
                    // the text reads 0:00.
                    if (position != -1) {
                        Radio1034.this.seekBar.setProgress
                                (position);
                        Radio1034.this.setTimeText
                                (TimeFormatter.formatMillis(position));
                    } else {
                        Radio1034.this.seekBar.setProgress(position);
                        Radio1034.this.setTimeText("0:00");
                    }

                    if (Radio1034.this.audioService.isPlaying()) {
                        Radio1034.this.seekBar.postDelayed
                                (progressRunnable, 1000);
                    }
                }
                else {
                    int position = Radio1034.this.audioService.getPosition();
                    if (position != -1) {
                        Radio1034.this.setTimeText(
                                TimeFormatter.formatMillis(position));
                    }
                    else {
                        Radio1034.this.setTimeText("0:00");
                    }

                    if (Radio1034.this.audioService.isPlaying()) {
                        Radio1034.this.currentTimeView.
                                postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick shows or hides the time view and flips blinkVisible, so repeated ticks make it
     * blink while paused; stopBlinking makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio1034.this.currentTimeView != null) {
                if (Radio1034.this.blinkVisible) {
                    Radio1034.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio1034.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio1034.this.blinkVisible = !Radio1034.this.blinkVisible;
            }
        }
    });

    // Last known track name shown in the title view.
    private String statusText;

    /**
     * Display rotation captured in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Class names read from a string array resource and handed to the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing this activity and the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio1034_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the control stub, wires the buttons and the list, restores saved fields and reads
     * launch extras. It then obtains the playlist in one of three ways: a manager load for
     * expandable lists, an in-place build for the others, or nothing while a manager job is
     * already running. The service is bound later in onStart, so nothing plays from here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio1034_activity_title);

        // setInflatedId(NO_ID) keeps the id declared by the inflated layout root instead of giving
        // it a new id.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get references to the UI widgets
        if (playButton == null) playButton = findViewById(R.id.play);
        // A control may be missing from the inflated layout, so each one is null-checked before it
        // is wired.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relaying out itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) themeIndex = AppUtils.getAccentColor(this);

        boolean needTrackInfo = false;
        // Restores the same keys that onSaveInstanceState writes. A pending item means a
        // track-info fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable
                    ("GettingTrackInfo");
            needTrackInfo = pendingItem != null;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title text, so the header is not blank until the service reports.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation the auto-play request is
        // dropped.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play at track 0 applies only to a fresh start that did not come from the playback
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading or expanding, this screen starts its own
        // request; otherwise it waits for the manager's broadcast.
        if (!Radio1034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio1034_track_types,
                    R.array.Radio1034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is in milliseconds: 0 while track info is showing or pending,
                // otherwise 86,400,000, which is 24 hours.
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0L : 86400000L);
            }
            else {
                // Non-expandable lists are built from the four track resource arrays. The service
                // is not bound yet and playlist is still null, so getPlaylistMode returns
                // SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio1034/radio_playlist_12";
                Playlist.PlaylistExpander generator = expander.addTracks(this,
                        R.array.Radio1034_track_files,
                        R.array.Radio1034_track_titles,
                        R.array.Radio1034_track_descriptions,
                        R.array.Radio1034_track_types);
                generator.source = Playlist.PlaylistSource.AUTOMATIC;
                generator.shuffleMode = getPlaylistMode();
                generator.repeatMode = Playlist.RepeatMode.OFF;
                generator.detailActivityClassName = getClass().getName();
                playlist = generator.build();
                // Installs the adapter and restores the scroll. With no service yet, auto-play
                // waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // A manager job is already running. The flags are recomputed only on a fresh start,
            // because after recreation they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio1034_track_types,
                        R.array.Radio1034_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion started earlier, or queues it until the menu
            // exists.
            if (Radio1034_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup adView
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);

        // Get display rotation
        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyToolbarColor to read the colour from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels the track-info fetch so its listener does not post into a destroyed screen, and
     * stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Binds the audio service with a START intent, registers the three broadcast receivers and
     * refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to audio service
        if (!serviceBound && !bindPending) {
            // Raised before binding, so a second onStart before the connection arrives does not
            // bind again.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service events that update the title, time, buttons and rows; AudioServiceReceiver
            // handles them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Playlist manager results that deliver loaded or expanded lists or report failures;
            // PlaylistManagerReceiver handles them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Uses any service reference kept from before, since onStop does not clear audioService;
        // the connection callback refreshes again once the service is bound.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio1034_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while bindPending is set covers a stop that arrives before the connection
        // callback.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the title view makes the next updatePlaybackUi look it up and rewrite the
        // now-playing text; resetProgress looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Stores the first fully visible row and the playlist state in preferences on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The keys must match the ones onCreate reads, spelling included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, picks up where the manager left off: an EXPANDED status sends a
     * fresh expansion request, and SAVED reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Radio1034_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields;
     * dialog 3 starts the fetch that later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // Falls back to the no-title string when the title is null or empty.
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // The same pattern repeats for artist, album, year, shoutcast and description:
                    // a non-empty value shows the heading, divider and text, and anything else
                    // hides all three.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView limits scrollTo to the content height it currently has.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Getting track info
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch their status page through Downloader unless the uri
                    // equals lastBadHtml; in that case the dialog shows the bare item at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Radio1034TrackInfoDownloadListener downloadHandler = new Radio1034TrackInfoDownloadListener(this, item);

                            Downloader downloader = new Downloader(downloadHandler);
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Other items read tag data through a TrackInfoTask. The listener posts to
                        // handler, so the dialog swap runs on the main thread.
                        TrackInfoTask.Listener mediaInfoHandler = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler == null) return;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // A null title means no tags were read: the item's own
                                        // title is used and album, artist and year are blanked. A
                                        // non-null but empty title becomes the no-title string.
                                        if (title != null) {
                                            trackInfoTitle = title;
                                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                                trackInfoTitle = getString(R.string.track_has_no_title);
                                            }
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                        }
                                        else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }

                                        // The shoutcast text is cleared for non-stream items, the
                                        // description comes from the playlist item, and the scroll
                                        // restarts at the top.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(mediaInfoHandler);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String playlistPath = playlist != null ? playlist.folder : null;
                                // Asset paths are joined with the playlist folder when it is
                                // non-empty. For example, folder radio and uri a.mp3 give
                                // radio/a.mp3; a null or empty folder uses the uri alone.
                                String path = playlistPath != null && !"".equals(playlistPath) ?
                                        playlistPath + "/" + assetPath : assetPath;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio1034.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(mediaInfoHandler);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio1034.this.removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Inflates the radio menu, then keeps or removes share and refresh according to
     * showShareAction and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keeps the item so startRefreshAnimation and stopRefreshAnimation can expand or
            // collapse its action view. A request queued earlier is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Without the refresh action the reference is cleared, so animation calls only record
            // the request in startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the actions handled here; otherwise the base class receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Builds the share text in order of preference: the service's now-playing text
                // while the service is active, plus the uri for a remote item; then the playlist's
                // current item; then the app name. For example, now-playing Song A from a remote
                // item gives listening_to formatted with Song A, followed by a space and the uri.
                String subject = "";
                if (audioService != null && audioService.isActive()) {
                    String info = audioService.getNowPlayingText();
                    if (info != null && info.length() > 0
                            && !info.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, info);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (subject.length() > 0) subject += " ";
                        subject += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildListeningText(playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position, asks the manager to rebuild the playlist from resources and
            // shows the spinner until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio1034");
                handled = true;
                break;

            // The repeat entries count as handled only when there is a playlist; without one, the
            // base class receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop goes to whatever the service is playing, not only this playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // handled stays false for the shuffle entries, so the base class also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                // Do nothing
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the transport and indicator controls by view id. Playback requests go to the
     * service as intents through startService.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Hands this playlist to the service before the play intent, which carries the
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio1034");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, the service moves the track. Otherwise only
            // the local selection changes and the list redraws, so nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Two tiered-state toggle operations
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a press in that state switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (fetch progress); other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the state is saved
                                // as false afterwards.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog; with no task running,
                // it only dismisses the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio1034.this.removeDialog(3);
                        }
                    }
                });
                break;

            default:
                // Pass to base class
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Plays the tapped row and logs a play event; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        String event_type = getEventPrefix();
        String activityTitle = getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio1034");
    }

    /**
     * Each entry stores the row position as its item id and the action as its group: 6 track info,
     * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid position or a missing
     * playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry needs telephony hardware as well as the flag.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action, as set up
        // by onCreateItemContextMenu.
        int position = item.getItemId();
        // An id of -1 carries no row position, so the item goes straight to the base class.
        if (position == -1) return super.onContextItemSelected(item);

        boolean handled = true;

        switch (item.getGroupId()) {
            case 1:
                // Device sounds need two permissions. System-settings writing is checked first
                // here, and saveSoundWithPermission then checks storage. For example, with
                // settings allowed but storage not granted, a ringtone request ends in the
                // explanation dialog or the permission prompt with request code 1.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: {
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        // Sharing a row builds its text from that item's tags, not from the
                        // service's now-playing text.
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String subject = buildListeningText(shareItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }
            } break;

            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        // onPrepareDialog reads pendingItem when dialog 3 is shown, and that
                        // starts the fetch.
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 are not added by onCreateItemContextMenu. They use the same encoding:
            // group for the action, item id for the position.
            case 11:
                // Download and play
                if (playlist != null) {
                    // Only remote, non-live items are downloaded. The play intent is wrapped in a
                    // PendingIntent that the cache service receives with the download, along with
                    // the playlist id, the manager prefix, the title and a second PendingIntent
                    // that loads the saved playlist file.
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        if (downloadItem.isRemote()) {
                            if (!downloadItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist immutablePlaylist = playlist;
                                String trackTitle = downloadItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                                if (immutablePlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID",
                                            immutablePlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio1034_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Radio1034_PlaylistManager.createLoadIntent(
                                        this, "Radio1034_playlist.json");
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService
                                        (this,
                                                requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A connected cache service is called directly; otherwise the
                                    // same request reaches it as a DOWNLOAD intent carrying the
                                    // autoplay extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(downloadItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        Radio1034.this.
                                                                getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                downloadItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio1034");
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem downloadOnlyItem = playlist.getItem(position);
                    if (downloadOnlyItem != null) {
                        if (downloadOnlyItem.isRemote()) {
                            if (!downloadOnlyItem.type.isLiveStream()) {
                                // Download without autoplay; the intent fallback sets AUTOPLAY to
                                // false and carries no play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadOnlyItem.uri, false);
                                }
                                else {
                                    Intent downloadIntent =
                                            new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    Radio1034.this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                            downloadOnlyItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case 14:
                // Play from cache
            case 15:
                // Groups 14 and 15 both play the row, as a tap does.
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio1034");
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Reset
                if (audioService != null && playlist != null) {
                    boolean listNeedsUpdate = false;
                    // On the current track the service also seeks to 0. On any other row only the
                    // cached progress is zeroed, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        listNeedsUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        listNeedsUpdate = true;
                    }

                    if (listNeedsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    // Removes the cached copy, either directly or through a DELETE intent when the
                    // cache service is not connected.
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                            null, Radio1034.this.getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Don't handle, pass on to parent
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout that onCreate uses.
        super.onDelayedAdLoad();

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);
    }

    /**
     * The playlist goes through Radio1034_PlaylistManager's static slot, which is set before the
     * SAVE intent starts so the service finds it. The filename must match the one used by load and
     * expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.action.SAVE", null,
                this, Radio1034_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1034_playlist.json");
        Radio1034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and travels in the MAX_AGE_MILLISECS extra. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.action.LOAD", null,
                this, Radio1034_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Radio1034_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's slot with a playlist built without tracks but carrying name, source,
     * modes and detail class, then passes the four resource array ids so the manager fills it,
     * saves it and broadcasts PLAYLIST_EXPANDED. The spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio1034_PlaylistManager.class);
        Playlist.PlaylistExpander generator = new Playlist.PlaylistExpander(this);
        generator.name = "Radio1034/radio_playlist_12";
        generator.source = Playlist.PlaylistSource.AUTOMATIC;
        generator.shuffleMode = getPlaylistMode();
        generator.repeatMode = Playlist.RepeatMode.OFF;
        generator.detailActivityClassName = getClass().getName();
        Radio1034_PlaylistManager.setCurrentPlaylist(generator.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio1034_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio1034_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio1034_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio1034_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1034_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll row, then consumes a pending auto-play request if the service is available.
     * Without a playlist or service it stops after the list update and keeps the request for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio1034));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist == null || audioService == null) return;

        // An explicit track takes priority over the start-at-0 request. Playback starts only if
        // the service is stopped, or paused on another playlist, and the request is cleared either
        // way.
        if (autoPlayTrack >= 0) {
            boolean serviceAndListMatch = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    audioService.isPaused() && !serviceAndListMatch) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart) {
            boolean serviceAndListMatch = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    audioService.isPaused() && !serviceAndListMatch) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        autoPlayOnStart = false;
    }

    /**
     * Marks the track as current in the playlist, then plays it only if the adapter has an item at
     * that index and the service is known. The title view is nulled so updatePlaybackUi rewrites
     * the now-playing text.
     */
    private void playTrack(int track) {
        if (playlist != null) playlist.setCurrentIndex(track);

        AudioItem curItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        if (adapter != null) curItem = adapter.getItem(track);
        if (curItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setActive(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);
            startService(playIntent);

            trackTitleView = null;

            // If the binding was lost, the play intent itself is used to bind again, and the UI
            // then refreshes from onServiceConnected instead of here.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is on.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist that does not match this screen's list but is
        // the same playlist as the new one, the service's current track is carried over. Its index
        // is kept when the item there is the service's current item; otherwise the item is
        // searched for in the new list, first as an item and then by uri. For example, index -1
        // with current item X at position 5 in the new list makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service that holds a different playlist is left untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state and then becomes the service's
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Records the sound type and position, then requires storage write permission. If granted, the
     * sound is set at once; otherwise the platform prompt is requested with the sound type as
     * request code, after an explanation dialog when the platform asks for one.
     * onRequestPermissionsResult finishes the job.
     */
    private void saveSoundWithPermission(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.
                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the recorded type, because this callback runs after the
                                // dialog closes.
                                ActivityCompat.requestPermissions(Radio1034.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        }
        else {
            // Permission has been granted, do it.
            switch (soundType) {
                // 1, 2 and 3 map to the ringtone, notification and alarm types; the pending fields
                // are cleared afterwards.
                case 1:
                    setDeviceSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setDeviceSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setDeviceSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from saveSoundWithPermission, and a grant sets that
     * sound for the recorded position. Other codes go to the base class. The pending fields are
     * cleared for every code, so a denied request has to be started again from the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 1) {
                        setDeviceSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    }
                    else if (requestCode == 2) {
                        setDeviceSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    else {
                        setDeviceSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                // Don't handle, pass on to parent
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Blank out request code and requested item.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * From API 23 (M) on, writing system settings needs a user grant checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Asks the user to allow modifying system settings, which is needed to set device sounds.
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        pendingRequestCode = soundType;
        pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show appropriate screen for this permission in Settings.
                        Intent permissionsIntent = new Intent(android.provider.
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's entry on the write-settings screen;
                        // request code 50 routes the return to onActivityResult.
                        permissionsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        Radio1034.this.startActivityForResult(permissionsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User cancelled
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled without making a choice
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted permission resumes the recorded request through
        // saveSoundWithPermission, which still checks storage; a refusal drops the request.
        if (requestCode == 50) {
            // Check the permission again after returning from Settings
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    saveSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in this order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony for ringtones; each failure shows a toast. SetRingtoneService does the work,
     * receiving the item, the playlist folder and the RingtoneManager type.
     */
    private void setDeviceSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless the service is on this playlist. An active service refreshes the title
     * (only when the title view has to be looked up again), the time and, while playing, the
     * once-a-second progress loop; an inactive one shows 0:00. Button visibility follows
     * isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.isActive()) {
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            int playbackPosition = audioService.getPosition();
            if (playbackPosition != -1) setTimeText(TimeFormatter.formatMillis(playbackPosition));
            else setTimeText("0:00");
            if (audioService.isPlaying()) {
                if (currentTimeView != null) currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reads the row saved by saveListState from this activity's private preferences, using row 0
     * when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, and it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preferences file named for AudioActivity, separate from the per-activity file that
     * holds the list position; the repeat and shuffle modes are stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the local playlist first, then from the service, and falls back
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE
     * and shows the optional toast; null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object, then stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist targetPlaylist = null;
        if (audioService != null) targetPlaylist = audioService.getPlaylist();
        if (targetPlaylist != null) targetPlaylist.shuffleMode = shuffleMode;

        // Save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this playlist.
     * For example, while another playlist plays, this screen still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtonHidden = playing;

        // Only show the pause button if this playlist is playing
        if (playButtonHidden) {
            if (!isPlayingThisPlaylist()) playButtonHidden = false;
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playButtonHidden) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playButtonHidden) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whatever its
     * playback state; a missing service or playlist gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looks the time view up lazily, because it lives in the inflated controls.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null url is never new; any other url is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Needs the cache service to build the full path; a null or empty name counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the toast once with empty text, then only replaces its text and shows it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState keeps
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Delivers a live-stream result. It clears the fetch state at once, then on the main thread
     * removes the progress dialog, writes the title and stream statistics into the trackInfo
     * fields and shows dialog 2. Artist, album and year are blanked for streams.
     */
    void showTrackInfo(final AudioItem item, DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) return;
        final DownloadResult downloadResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String shoutcastInfo = "";

                removeDialog(3);

                // A null result, or the very object DownloadResult.empty() returns, shows the item
                // title alone with no statistics.
                if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                }
                else {
                    // The song title follows after a blank line: item Morning and song Tune give
                    // Morning, two line separators, then Tune.
                    String crLf = System.getProperty("line.separator");
                    if (downloadResult.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + crLf + crLf +
                                downloadResult.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // A nonzero status reads as online. The stats lines follow, each ending
                    // in a line separator except the last, which is the bitrate.
                    shoutcastInfo = getString(downloadResult.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + crLf;

                    shoutcastInfo += getString(R.string.
                            metadata_current_listeners, downloadResult.currentListeners,
                            downloadResult.uniqueListeners) + crLf;
                    shoutcastInfo += getString(R.string.
                            metadata_peak_listeners, downloadResult.peakListeners) +
                            crLf;
                    shoutcastInfo += getString(R.string.
                            metadata_max_listeners, downloadResult.maxListeners) +
                            crLf;
                    shoutcastInfo += getString(R.string.
                            metadata_bitrate, downloadResult.bitrate);
                }

                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Builds the listening_to text from title, artist, album and date. With title Song, artist A
     * and year 1999 the track part reads Song (A, 1999), and a remote item adds a space and its
     * uri. Without a title the uri alone is used, and an item with neither gives listening_to
     * formatted with an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String track = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackTitle + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) details += ", " + album;
                        if (hasYear) details += ", " + year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) details += ", " + year;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    trackTitle = details + ")";
                }

                if (item.isRemote()) {
                    track = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                }
                else {
                    track = trackTitle;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        String subject = getString(R.string.listening_to, track);
        return subject;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 derives the colour from the toolbar theme attribute; any other value is used as given.
     * The accent colour comes from the same attribute through getSecondaryColor. The play, pause
     * and stop icons are tinted, and the title and time texts recoloured, with themeColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            themeColor = color;
        }
        themeAccentColor = themeColor;

        int accentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme
                    (this, accentTheme), themeColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.pause);
        if (img != null) img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(themeColor);
        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(themeColor);

        img = findViewById(R.id.stop);
        if (img != null) img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch other than -1 becomes the control bar background. The title colour is then
        // applied to the controls through applyToolbarColor, where -1 falls back to the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean continueFlag = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            continueFlag = false;
        }

        startProgressWhenReady = continueFlag;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the time view visible again, so stopping mid-blink does not leave it hidden; does
     * nothing while the view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop cleared it, and resets the time text.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Turns audio service broadcasts into UI updates, but ignores every one of them unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                // Sent when the playback state changes.
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, a zeroed time and the new now-playing
                    // text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and blanks the title, unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the progress loop, which ends whenever
                        // playback stops playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time blink until another state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update any list rows that may show playback indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                int newPosition;
                // Moves the bar and the text to the SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null) {
                    newPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.formatMillis(newPosition));
                }
                else {
                    newPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatMillis(newPosition));
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, any new non-empty text
                // blanks a real title; for example, stopped with title Song and new text Next
                // leaves the title empty.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line; a null message leaves the line unchanged.
                String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Installs playlists that Radio1034_PlaylistManager loaded or expanded, reading them from its
     * static slot, and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the loaded playlist to refresh the UI.
                boolean attach = true;
                // Decided before playlist is replaced. The new list is attached when the service
                // has no playlist or holds the one this screen showed until now; with no service,
                // nothing is attached.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attach = false;
                }
                // Repeat is reset to OFF. Shuffle is read while playlist still holds the old list,
                // so the old mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist current = Radio1034_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first moves the service's current track into the new list, then the
                    // adapter redraws, and the loaded list is saved back.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Resumes blinking when the service is paused on the newly installed list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no loaded playlist, it is rebuilt from resources through expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the expanded playlist to refresh the UI.
                boolean attach = true;
                // Same steps as PLAYLIST_LOADED except the save, since expansion was requested
                // with SAVE_AFTER_EXPANDING. The spinner stops even when no playlist arrived.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist current = Radio1034_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev5592.app130677.Radio1034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. The STATUS extra must name a
                // PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist's items and
     * reports whether rows need redrawing. The activity field must be set before execute. With the
     * service known, it also mirrors the playing item's state; without it, only pinned and
     * downloaded records are checked.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio1034 activity;

        @Override
        protected final Object doInBackground(Object[] variables) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // isSameAs compares each row with the service's current item only when the
                    // service is on this playlist; otherwise it compares with AudioItem.empty().
                    boolean serviceAndListMatch =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = serviceAndListMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int loopCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < loopCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean itemIsPlaying = item.isSameAs(playingItem);

                        // If the file is tracked, confirm its state
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A pinned record whose file is gone, or whose storage is unavailable,
                            // is unpinned. A downloaded, unpinned record is pinned if its file
                            // exists and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.audioCacheService.
                                            setState(uri, CacheItem.CacheState.NONE);
                                }

                                needUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Download queued items when allowed.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.
                                            download(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!serviceAndListMatch || !itemIsPlaying)) {
                                activity.audioCacheService.
                                        setState(uri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // The playing item's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left unchanged otherwise.
                        if (serviceAndListMatch && itemIsPlaying) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setState(uri, playState);
                            needUpdate = true;
                        }
                    }
                }
                else {
                    // Without the service, only pinned and downloaded records are reconciled.
                    // continue skips records that need no change, so needUpdate is set only after
                    // a change.
                    int loopCount = activity.playlist.size();
                    for (int i = 0; i < loopCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        // If the file is tracked, confirm its state
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.audioCacheService.
                                            setState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            needUpdate = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean needUpdate = (Boolean) object;

            // Ignore results if this task was cancelled.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
