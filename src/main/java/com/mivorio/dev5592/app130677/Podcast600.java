/*
 * Shows one podcast's episode list and controls playback, downloads and per-track actions through
 * two bound services: AudioService plays audio, and AudioCacheService tracks downloaded files,
 * their states and the saved listening positions. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes all of it, so those references and receivers are
 * only live between the two calls. The playlist is either built at once from string-array
 * resources or, when Playlist.isExpandable says so, loaded or expanded by
 * Podcast600_PlaylistManager, which replies with broadcasts that replace the playlist field and
 * refresh the RecyclerView adapter. CacheRefreshTask reconciles cache records with the files on
 * storage and with the service's playing state. Button, context-menu and options-menu handlers
 * turn user choices into service intents, and a track-info dialog fetches metadata in background
 * tasks while its fields survive recreation through the saved instance state.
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

public class Podcast600 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Keys used by savePlaybackState when it writes the playlist's playback state name and current
     * index into this activity's private preferences, next to the list scroll index.
     */
    private static final String LAST_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Intent extra that carries the chosen row index to Podcast600_Episode; the playlist itself
     * travels separately through Podcast600_PlaylistManager.setCurrentPlaylist, because the intent
     * carries only the index.
     */
    private static final String TRACK_INDEX = "TRACK_INDEX";

    /**
     * Bundle keys for the track-info dialog state. onSaveInstanceState writes them and onCreate
     * reads them back. SIS_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable rather
     * than a flag, and its presence alone marks a fetch as still in progress.
     */
    private static final String SIS_DIALOG_SHOWING = "ShowingTrackInfo";
    private static final String SIS_DIALOG_ID = "LastBad7Html";
    private static final String SIS_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Bundle keys for the deferred spinner flag, the refresh-action flag, the expandable flag and
     * the status line. Without them a rotation would lose a running refresh spinner or the last
     * error text.
     */
    private static final String SIS_ACTION_PROGRESS = "StartProgressWhenActionReady";
    private static final String SIS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SIS_STATUS_TEXT = "StatusText";

    /**
     * Preference key for the first fully visible row. savePlaybackState writes it and
     * restoreListPosition scrolls back to it, defaulting to row 0.
     */
    private static final String PREFS_LISTINDEX = "listIndex";

    /**
     * Static, so every instance of this screen shares it; when false, onCreateItemContextMenu
     * leaves out the Download and Download-and-play entries.
     */
    private static boolean downloadMenuEnabled = true;

    // Context menu group ids.
    private static final int MENUITEM_SET_RINGTONE = 1;
    /**
     * The menu item's group id says which action was chosen and its item id is the playlist index.
     * setRingtoneWithPermission also passes these values as permission request codes, so
     * onRequestPermissionsResult switches on the same constants.
     */
    private static final int MENUITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENUITEM_SET_ALARM_SOUND = 3;
    private static final int MENUITEM_SHARE_TRACK = 4;
    private static final int MENUITEM_GET_TRACK_INFO = 6;
    private static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUITEM_DOWNLOAD = 12;
    private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_STREAM = 14;
    private static final int MENUITEM_PLAY = 15;
    private static final int MENUITEM_PAUSE = 16;
    private static final int MENUITEM_STOP = 17;
    private static final int MENUITEM_REWIND = 18;
    private static final int MENUITEM_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog: the finished
     * track-info view and the indeterminate progress shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Its value
     * differs from the menu group ids, which are used as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    /**
     * Wraps buildPlayIntent in a service PendingIntent for download-and-play. With flags 0, a
     * second call with an equal intent and the same request code returns the existing
     * PendingIntent with its old extras, so callers pass a fresh code from RequestCodes.next() to
     * keep each track's index and title.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String contentTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, contentTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, optional playlist id
     * and title, the manager's preferences name, and a nested PendingIntent that starts the
     * manager's load of the playlist JSON file for whoever handles the action.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String contentTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

        // A null playlist leaves out the id extra; the index and every other extra are still set.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast600_PlaylistManager.getPrefsName());

        // An empty title is treated like null, so the TITLE extra is only present when there is
        // text to show.
        if (contentTitle != null && !contentTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", contentTitle);
        }

        Intent loadIntent = Podcast600_PlaylistManager.createLoadIntent(context,
                "Podcast600_playlist.json");
        // A new request code for every build keeps the nested load PendingIntents from being
        // merged into one that still holds older extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }


    /**
     * The list currently shown. onCreate builds it directly, or the PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts replace it, and until then it can be null, which most handlers
     * check before use.
     */
    private Playlist playlist;
    /**
     * Service references come from the ServiceBinder in the connection callbacks. cacheBinding is
     * set when bindService is called and cacheBound when the connection arrives; onStop unbinds if
     * either is set, because a bind may still be pending.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * null value means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The task most recently started by startCacheRefreshTask; onStop cancels the one held here.
     */
    private Podcast600.CacheRefreshTask cacheRefreshTask;

    /**
     * Starts at -1; onCreate fills it from AppUtils.getAccentColor, and the share fallbacks pass
     * it to AppUtils.getAppName.
     */
    int contextGroupId;
    /**
     * Set in onCreateOptionsMenu only while the refresh action is kept in the menu;
     * startActionProgress and stopActionProgress expand or collapse its action view as the
     * spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady; // Whether to show spinner when ready (in onCreateOptionsMenu).
    private boolean needRefreshAction; // Whether to show or hide download playlist action item.

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * autoPlayTrack comes from the AutoPlayTrack extra on a fresh start, with -1 meaning none.
     * Whichever of onServiceConnected or refreshEpisodeList first sees both a playlist and a
     * service consumes it and resets it to -1.
     */
    private boolean pendingAutoPlay;
    private boolean playlistExpandable;
    private int autoPlayTrack;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The three ringtone flags gate the matching cases in onContextItemSelected. shareEnabled
     * gates the Share context entry and its handler, and showShareAction decides whether the
     * toolbar share item stays in the options menu.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean shareEnabled;
    private boolean showShareAction;

    /**
     * Looked up lazily on first use and nulled in onStop, so the next use searches the layout
     * again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView; // title of the track, not of the podcast. Shows playback status.
    private TextView timeCurrentView;

    private int lastTrackPosition;
    private int lastRemaining;

    /**
     * Set to STREAM by the constructor and replaced in onStart from
     * PodcastPreferences.getDefaultPlayMode; the intents built here pass the literal player type 2
     * on their own.
     */
    private PlayerType playerType;
    /**
     * Compared by hasNewBadHtml against a stream URI and saved under SIS_DIALOG_ID; volatile, so a
     * write from one thread is visible to another.
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the last text passed to setTrackTitle, so onSaveInstanceState can store it and
     * onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * A single Toast reused by the repeat and shuffle handlers, so quick repeated taps update one
     * toast rather than queue several.
     */
    private Toast toast;

    private CacheStatusSource cacheStatusSource;

    // Animation stuff
    private boolean titleBlinkVisible;
    /**
     * Each tick of the timer shows or hides timeCurrentView according to titleBlinkVisible and
     * then flips the flag, so the time text blinks; nothing happens before the view has been
     * found.
     */
    private BlinkTimer titleBlinkTimer;
    /**
     * Reads the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself on pause or stop, or when
     * the service or seek bar is null.
     */
    private Runnable progressUpdater;
    /**
     * Created on the thread that constructs the activity, the main thread, so work posted here
     * (dialog removal and showTrackInfo) runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Dialog stuff
    private View trackInfoView;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTrackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * serviceBinding is set whenever bindService is called and serviceBound once
     * onServiceConnected runs; onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBinding;
    private boolean serviceBound;


    /**
     * The menu group and playlist index of a ringtone request that is waiting for a permission; -1
     * in both means none. Every outcome of the dialogs or the permission result resets them.
     */
    private int pendingRequestGroup;
    private int pendingRequestItem;

    /**
     * Keeps the last toolbar swatch; a swatch of -1 from onToolbarSwatchReady leaves the old
     * value.
     */
    private int toolbarSwatchColor;

    /**
     * Display rotation read in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation;


    /**
     * -1 in contextGroupId, autoPlayTrack, displayRotation and the pending request fields means
     * "not set", and later code checks for that value before using them.
     */
    public Podcast600() {
        super();
        contextGroupId = -1;

        lastTrackPosition = -536870913;
        lastRemaining = -536870913;
        serviceBound = false;
        serviceBinding = false;

        canSetRingtone = false;
        canSetNotificationSound = false;
        canSetAlarmSound = false;
        shareEnabled = true;
        showShareAction = true;

        toast = null;

        titleBlinkVisible = false;
        // Toggles on every tick, so two ticks bring the view back to its starting visibility.
        titleBlinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then gets -1 and
                    // the time text reads 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling on the seek bar ties the next update to that view; once the
                    // service stops playing no new post is made.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };

        playerType = PlayerType.STREAM;
        autoPlayTrack = -1;
        displayRotation = -1;
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    /**
     * Collapses the refresh item's action view and clears the deferred flag, so a later
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void stopActionProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the options menu does not exist yet there is no item to expand, so the flag is left set
     * and onCreateOptionsMenu calls this again once refreshMenuItem has been found.
     */
    private void startActionProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start spinner after we've created action bar and menu.
            startProgressWhenReady = true;
        }
    }

    /**
     * Builds "podcast_event" by lowercasing the literal and adding the suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * On connect, a non-empty service playlist that is the same list is adopted so the rows show
     * the service's live current index. An empty or missing service list is replaced with this
     * screen's list. A different non-empty list is left playing untouched. The cache sync and any
     * pending autoplay then run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheRefreshTask();

                // The service counts as idle when stopped, or paused on another list. Example:
                // autoPlayTrack 3 with the service stopped plays track 3; with the service already
                // playing this list nothing starts, and the request is cleared either way.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            // Asks for the options menu to be rebuilt, so onPrepareOptionsMenu can re-check
            // whether "go to current track" applies now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * On connect, points the cache service at the shared cache file and loads this podcast's cache
     * file unless it is already marked. It reactivates the audio service if it is playing this
     * list, lets the adapter read download states from the cache, and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast600_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may not exist yet; refreshEpisodeList then passes cacheService to the
            // adapter constructor when it creates one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            startCacheRefreshTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the cache as the adapter's status source so rows stop asking a service that
            // has gone away.
            cacheBound = false;
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Creates a new AsyncTask on each call, since an AsyncTask can only be executed once. The task
     * returns false without changes unless both playlist and cacheService exist.
     */
    private void startCacheRefreshTask() {
        cacheRefreshTask = new Podcast600.CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    /**
     * Finds the view on first use; if the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
        }
    }

    /**
     * Negative indexes are ignored. The playlist goes into the manager's static slot because the
     * intent carries only the index, and the episode screen opens once the interstitial flow runs
     * the launch action.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast600_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX, index);
        Podcast600_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast600_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Names of the parent screens come from the string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Empty and without a super call, so whatever the superclass does on a user-leave hint does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and action state after recreation, then builds the
     * playlist from resources or asks the manager to load it, and finally loads the banner and
     * records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast600_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only filled while still -1, so a value already set is kept.
        if (contextGroupId == -1) {
            contextGroupId = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending;
        // A saved pending item means a fetch was running when the activity was destroyed, so
        // trackInfoPending becomes true even if no dialog was marked as showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SIS_DIALOG_SHOWING);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SIS_DIALOG_ID);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SIS_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SIS_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SIS_STATUS_TEXT);
            // Puts the last status or error text back on the title line after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SIS_ACTION_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SIS_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request carried by the launching intent.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is not armed here; only an explicit AutoPlayTrack index can start
        // playback from this path.
        pendingAutoPlay = false;

        // While the manager is busy loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Podcast600_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast600_track_types,
                    R.array.Podcast600_track_files);
            // An expandable playlist is loaded from the saved JSON with a maximum age of 86400000
            // ms (24 hours); with a track-info dialog open or pending the age becomes 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Force a reload when a dialog is being restored.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel string
                // arrays and shown at once, with repeat off and the shuffle mode from
                // getShuffleMode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast600/podcast_playlist_55";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast600_track_files,
                        R.array.Podcast600_track_titles,
                        R.array.Podcast600_track_descriptions,
                        R.array.Podcast600_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast600_Episode";
                playlist = loaded.build();
                refreshEpisodeList();
            }
        } else {
            // On a fresh start during a manager load the expandable flags come from the resources;
            // after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast600_track_types, R.array.Podcast600_track_files);
            }
            // Shows the spinner, or arms it for onCreateOptionsMenu, while an expansion from an
            // earlier instance is still running.
            if (Podcast600_PlaylistManager.isExpanding(this)) {
                startActionProgress();
            }
        }

        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // A null default display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Loads the banner again when the delayed ad-load callback fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Seeds the manager's static current playlist from a builder on which addTracks is never
     * called, carrying only name, source, modes and detail class. It then sends EXPAND with the
     * four resource array ids and asks for a save afterwards. The result comes back as
     * PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast600_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast600/podcast_playlist_55";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast600_Episode";
        Podcast600_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast600_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast600_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast600_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast600_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast600_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startActionProgress();
    }

    /**
     * The SAVE intent carries only the file name, so the list to write is handed over through the
     * manager's static current playlist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.action.SAVE", null, this,
                Podcast600_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast600_playlist.json");
        Podcast600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Stores the text in statusText before touching the view, so the value survives recreation
     * even when the view cannot be found yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The manager loads the saved JSON if it is no older than maxAgeMillis and answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver turns into a full
     * expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.action.LOAD", null,
                this, Podcast600_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast600_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and cache source, then
     * restores the saved scroll row and performs any pending autoplay under the same idle test as
     * onServiceConnected. Example: autoPlayTrack 2 with the service paused on another list plays
     * track 2.
     */
    private void refreshEpisodeList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast600));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending autoplay, returning here leaves
                // pendingAutoPlay as it is.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }


    /**
     * Runs on a background thread and reconciles each track's cache record with the files on
     * storage and with what the service is doing, returning Boolean true when any record changed
     * so onPostExecute redraws the list. It reads activity fields directly and checks isCancelled
     * before each item.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsChanged;
            // A local copy keeps one reference for the whole run even if onStop nulls the field
            // meanwhile.
            final AudioCacheService cacheService = Podcast600.this.cacheService;

            if (playlist != null && cacheService != null) {
                // Both flags come from the same storage check: the first gates the file-existence
                // tests, the second whether queued downloads are started.
                boolean haveExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    // When the service plays another list, every item is compared with
                    // AudioItem.empty(), so no item of this list counts as current.
                    boolean sameListForService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Items of a list the service is not playing are compared against
                    // AudioItem.empty(), so none of them counts as current.
                    AudioItem currentItem = sameListForService
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    itemsChanged = false;

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileKey = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isTracked(fileKey)) {
                                CacheItem cacheItem = cacheService.getItem(fileKey);
                                // A pinned record whose file is gone is unpinned. A downloaded,
                                // unpinned record is pinned if its file exists and reset to NONE
                                // if not. Example: DOWNLOADED with the file deleted becomes NONE
                                // and marks the list as changed.
                                if (cacheItem.pinned) {
                                    boolean fileStillExists = haveExternalStorage
                                            && isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileStillExists) {
                                        cacheService.setPinned(fileKey, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileStillExists = haveExternalStorage
                                            && isCachedFileAvailable(cacheItem.fileName);
                                    if (fileStillExists) {
                                        cacheService.setPinned(fileKey, true);
                                    } else {
                                        cacheService.setState(fileKey, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                // Reads the state from the record fetched above to decide whether
                                // to restart or stop it.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued remote item that is not a live stream has its download
                                // started again.
                                if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!sameListForService || !matchesCurrentItem)) {
                                    cacheService.setState(fileKey, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (sameListForService && matchesCurrentItem) {
                                boolean isPlaying = audioService.isPlaying();
                                if (isPlaying) {
                                    cacheService.setState(fileKey, audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                } else {
                                    boolean isPaused = audioService.isPaused();
                                    if (isPaused) {
                                        cacheService.setState(fileKey, CacheItem.CacheState.PAUSED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    itemsChanged = false;
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileKey = item.uri;
                            if (cacheService.isTracked(fileKey)) {
                                CacheItem cacheItem = cacheService.getItem(fileKey);
                                if (cacheItem.pinned) {
                                    boolean fileStillExists = haveExternalStorage
                                            && isCachedFileAvailable(cacheItem.fileName);
                                    if (fileStillExists) {
                                        continue;
                                    }
                                    cacheService.setPinned(fileKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileStillExists = haveExternalStorage
                                            && isCachedFileAvailable(cacheItem.fileName);
                                    if (fileStillExists) {
                                        cacheService.setPinned(fileKey, true);
                                    } else {
                                        cacheService.setState(fileKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else {
                itemsChanged = false;
            }

            return itemsChanged;
        }

        /**
         * Redraws only when the run was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty; a cancelled run makes no UI changes.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False for a null or empty name or without a cache service; otherwise checks whether the file
     * at the cache service's path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences data = getPreferences(MODE_PRIVATE);
        if (data != null) {
            int index = data.getInt(PREFS_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when there is none (RecyclerView.NO_POSITION),
     * plus the playlist's state and index. commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences data = getPreferences(MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LISTINDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(LAST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text. Example: title "Ep 1", album "A", artist "B" and a parsable date give
     * "Ep 1 (A, B, <short date>) <uri>"; only a date gives "Ep 1 (<date>) <uri>"; no title gives
     * the URI alone. The result is wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title
                                    = title
                                    + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title
                                    = title
                                    + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        title
                                = title
                                + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // The title is non-empty here, so a single space always separates it from the URI.
                if (title.length() > 0) {
                    title = title + " ";
                }
                text = title + item.uri;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Moves the playlist cursor first, then takes the item from the adapter, and needs both that
     * item and a connected service. The service gets this playlist and a PLAY intent, plus SEEK_TO
     * when the cache holds a position of 0 or more, and a bind starts if none is active yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Nulling the view makes setTrackTitle look it up again on the next update.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name as REPEAT_MODE in the
     * shared preferences file named for SoundBoardActivity, and shows the prompt only when it is
     * non-empty; the options-menu callers pass null, so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastPrompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences data = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastPrompt != null && toastPrompt.length() > 0) {
            if (toastPrompt != null && toastPrompt.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastPrompt);
                    toast.show();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item present, not
     * a live stream, and for the ringtone type a phone radio. Only then does SetRingtoneService
     * get the item, the playlist folder and the type; each failed check shows its own toast
     * instead.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, and the callers here only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Handles cache broadcasts. STATUS_CHANGE redraws the list, DELETED shows a toast only when
     * the URI belongs to this playlist, LOADED for either cache file used here starts a sync and
     * redraws, and ERROR toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fileKey);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fileKey);
                        if (index != -1) {
                            Toast.makeText(Podcast600.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null) {
                    boolean doRefresh = filename.equals("audio_cache.dat")
                            || filename.equals("Podcast600_cache.dat");
                    if (doRefresh) {
                        startCacheRefreshTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast600.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Handles player broadcasts only while the service plays this screen's list. State changes
     * redraw the rows, position changes move the seek bar and time text, and errors replace the
     * title line, which also saves the text for recreation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return; // Ignore messages about the non-displayed podcast channel
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                return;
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Registered in onStart for the two ringtone results; both actions return without further
     * work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the manager's replies. LOADED and EXPANDED both install the new list, but LOADED
     * also saves it and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list; the service then receives the new one if it had none or
                // had the old one.
                boolean sameListForService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Podcast600_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // Each loaded list gets repeat OFF and the current shuffle mode, whatever was
                    // stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFor(playlist);
                    refreshEpisodeList();
                    savePlaylist();
                    if (sameListForService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            } else if ("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameListForService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Podcast600_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFor(playlist);
                    refreshEpisodeList();
                    if (sameListForService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopActionProgress();
                return;
            } else if ("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            } else if ("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status
                        = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopActionProgress();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Hands a reloaded list to the service while keeping its place. If the service list does not
     * match and is not the same playlist, it returns without handing anything over. Otherwise the
     * current index is kept, or found again from the service's current item by identity and then
     * by URI, and the playback state is copied before the handover.
     */
    private void setCurrentPlaylistFor(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = oldList.getCurrentIndex();
                    // Example: the old index is 4 but the service now plays the item found at
                    // index 6 of the new list, so the new list's cursor becomes 6.
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Use the current track from the service.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service only while it plays this list; otherwise they just move the local cursor
     * and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast600");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from getShuffleMode, which reads the playlist first, and only
                // the playlist's mode is changed here.
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    if (playlist != null) {
                        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    }
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    if (playlist != null) {
                        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode is treated as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Assumes a phone radio when no TelephonyManager is returned; otherwise false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23; older releases grant the write at install time,
     * so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the request, then asks for storage permission if it is missing: after a rationale
     * dialog when the system suggests one, directly otherwise. The menu group doubles as the
     * request code, and onRequestPermissionsResult finishes the job. With permission already
     * granted it maps the group to a RingtoneManager type and clears the request.
     */
    private void setRingtoneWithPermission(int menuGroup, int index) {
        pendingRequestGroup = menuGroup;
        pendingRequestItem = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast600.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestGroup);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestGroup = -1;
                                        pendingRequestItem = -1;
                                        break;

                                    default:
                                        pendingRequestGroup = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                // The request code is the menu group, for example 2 for a notification sound,
                // which is how the result callback knows which type to set.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuGroup);
            }
        } else {
            int type;
            switch (menuGroup) {
                case MENUITEM_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, type);
                    break;
                case MENUITEM_SET_NOTIFICATION_SOUND:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, type);
                    break;
                case MENUITEM_SET_ALARM_SOUND:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, type);
                    break;
            }
            pendingRequestGroup = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Shows a rationale, then opens the system write-settings page for this package; the answer
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS, and declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int menuGroup, int index) {
        pendingRequestGroup = menuGroup;
        pendingRequestItem = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                                break;

                            default:
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons; it tells OK from Cancel by the which argument.
     */
    private void showPermissionDialog(String requestText, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(requestText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the request code back to a ringtone type and uses the stored index. An empty
     * grantResults array, which the system returns when the request is interrupted, counts as a
     * denial. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENUITEM_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENUITEM_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENUITEM_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    /**
     * After the settings screen, a granted write permission resumes the stored request, which may
     * still need the storage permission; a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestGroup != -1 && pendingRequestItem != -1) {
                        setRingtoneWithPermission(pendingRequestGroup, pendingRequestItem);
                    }
                } else {
                    pendingRequestGroup = -1;
                    pendingRequestItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change before delegating to
     * the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds a per-row menu where the group id is the action and the item id the row index. Remote
     * items that are not downloaded get download, cancel and stream entries; local or downloaded
     * items get play and delete. Both get pause, stop or rewind by playback state, and Share when
     * enabled. Example: a remote item in state NONE that is not current gets Download and play,
     * Download, Stream and Share, plus Rewind if a position is saved.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        String fileKey = item.uri;
                        CacheItem.CacheState state;
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing; a streaming item still gets Download but not
                        // Download and play.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getState(fileKey)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Don't show both Download and Stream, if tapping download will start
                            // streaming first.
                            if (cacheService.getState(item.uri)
                                    != CacheItem.CacheState.STREAMING) {
                                menu.add(MENUITEM_DOWNLOAD_AND_PLAY, index, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENUITEM_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean cancelEnable
                            = cacheService != null
                            && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (cancelEnable) {
                        menu.add(MENUITEM_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing.
                    boolean streamEnable = cacheService != null
                            && (streamState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamEnable) {
                        menu.add(MENUITEM_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist
                            && playlist.isCurrentIndex(index);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENUITEM_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // For the service's current item, Stop appears while playing or paused and
                    // Rewind only when the position is above 0; other items get Rewind when the
                    // cache holds a saved position above 0.
                    if (isCurrentTrack
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENUITEM_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENUITEM_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        // Part of this track has already been heard.
                        menu.add(MENUITEM_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist
                            && playlist.isCurrentIndex(index);
                    // Here the choice reads the playlist's own playbackState: Play unless this row
                    // is current and playing, Pause while playing or preparing, Stop unless
                    // stopped.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENUITEM_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENUITEM_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENUITEM_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENUITEM_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        // Part of this track has already been heard.
                        menu.add(MENUITEM_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(MENUITEM_DELETE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENUITEM_SHARE_TRACK, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a playlist row, so it goes to the superclass. Known groups run their
     * action and return true; unknown groups fall back to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case MENUITEM_SET_RINGTONE:
                    if (canSetRingtone) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setRingtoneWithPermission(MENUITEM_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENUITEM_SET_RINGTONE, index);
                        }
                    }
                    break;

                case MENUITEM_SET_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setRingtoneWithPermission(MENUITEM_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(MENUITEM_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case MENUITEM_SET_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setRingtoneWithPermission(MENUITEM_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(MENUITEM_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case MENUITEM_SHARE_TRACK:
                    // Shares the built title as plain text; an empty title falls back to the
                    // listening_to string with the app name.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(index);
                            if (contextItem != null) {
                                String title = buildTrackTitle(contextItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, contextGroupId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Both download entries only act on remote items that are not live streams.
                // Download and play hands the cache a PendingIntent that starts playback of this
                // row. When the cache is not bound, the same request goes to AudioCacheService as
                // a DOWNLOAD intent, with the autoplay extras only for Download and play.
                case MENUITEM_DOWNLOAD_AND_PLAY:
                case MENUITEM_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null && contextItem.isRemote()
                                && !contextItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (item.getGroupId() == MENUITEM_DOWNLOAD_AND_PLAY) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                        index, contextItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(contextItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                contextItem.uri);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast600");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.download(contextItem.uri, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                            contextItem.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENUITEM_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null) {
                            cacheService.cancelDownload(contextItem.uri);
                        }
                    }
                    break;

                // Stream and Play share one path; playTrackAt decides between streaming and the
                // cached file through the service.
                case MENUITEM_STREAM:
                case MENUITEM_PLAY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast600");
                    break;

                // Pause, and Stop below, only act on the service's current track of this list;
                // other rows do nothing.
                case MENUITEM_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist
                                = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean doPause = isCurrentPlaylist && playlist.isCurrentIndex(index);
                        if (doPause) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent;
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // The current track is rewound in the service and its saved position set to 0; for
                // any other row only the saved position is reset, which is what the Rewind entry
                // offered for it.
                case MENUITEM_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack;
                        boolean isCurrentPlaylist
                                = playlist.isSamePlaylist(audioService.getPlaylist());
                        isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                        boolean doUpdate = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            doUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENUITEM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist
                                = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean doStop = isCurrentPlaylist && playlist.isCurrentIndex(index);
                        if (doStop) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent;
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Deletes through the bound cache service, or with a DELETE intent when it is not
                // bound; the DELETED broadcast then shows the toast.
                case MENUITEM_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(contextItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                        contextItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stores the item before showing the progress dialog, because onPrepareDialog
                // starts the fetch from pendingTrackInfoItem.
                case MENUITEM_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(index);
                        if (contextItem != null) {
                            pendingTrackInfoItem = contextItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    }

    /**
     * Takes the playlist's mode first, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * "Go to current track" is visible only while the service plays this list and the list has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item as an always-shown action with its icon or removes it. The refresh item
     * is kept only when needRefreshAction is set, and a spinner deferred by startActionProgress
     * starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startActionProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh saves the scroll row before expanding again. The menu's stop and repeat entries
     * mirror the buttons. The two shuffle entries change the mode but leave handled false, so
     * super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast600");
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                boolean canGo = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {
                        canGo = true;
                    }
                }
                if (canGo) {
                    Intent intent = new Intent(this, Podcast600_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(TRACK_INDEX, currentIndex);
                    Podcast600_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String title = "";
                // From an active service the share text is its now-playing text, dropped when
                // empty or equal to no_track, followed by the URI of the item actually playing.
                // Otherwise it is built from the playlist's current item. Example: now-playing "Ep
                // 1" gives the listening_to text for "Ep 1", a space and the URI.
                if (audioService != null && audioService.isActive()) {
                    title = audioService.getNowPlayingText();

                    if (title == null || title.length() == 0
                            || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    // Always use the actual URL being played.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackTitle(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this,
                            contextGroupId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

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

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state on every pause, so they are stored before the
     * activity can be stopped or killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels a running track-info fetch so its result cannot reach a destroyed activity, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, and unbinds the player. The adapter loses its cache source before the cache save
     * request and the unbind. Receivers are then unregistered, views dropped and the spinner
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean savingOrExpanding = Podcast600_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopActionProgress();
    }


    /**
     * Reads the default play mode, binds the player with a START intent unless a bind is active or
     * pending, and starts and binds the cache service. Starting it first keeps it running after
     * the unbind in onStop. When the cache is already bound, the cache files are selected and
     * loaded again, and then each receiver not yet registered gets its filter.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast600_cache.dat");
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
    }

    /**
     * Stores the dialog state, the pending fetch item, the flags and the status line. The dialog's
     * scroll offset is read only while the track-info dialog is showing; otherwise the value
     * already in trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SIS_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(SIS_DIALOG_ID, lastBadHtml);
        outState.putBoolean(SIS_DIALOG_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SIS_ACTION_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SIS_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * For expandable lists, an EXPANDED status from the manager triggers a new expansion and a
     * SAVED status a load with a one-day (86400000 ms) maximum age; any other status does nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast600_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }


    /**
     * Builds the managed dialogs. Closing the info dialog with OK or back clears showingTrackInfo
     * so it is not restored. Cancelling the progress dialog cancels the fetch and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills each section and hides
     * sections whose text is empty. For the progress dialog it starts the fetch that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeadingView;
                    View artistLineView;
                    TextView artistView;
                    artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling before layout would be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    // Live streams are only queried when hasNewBadHtml is true for their URI;
                    // otherwise the dialog opens at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Downloader.DownloadListener streamInfoListener = new Podcast600TrackInfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(streamInfoListener);
                            pendingTrackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener audioTaskListener = new Podcast600TrackInfoLoadedCallback(this, item);
                        // Asset items open a file descriptor from the APK assets, prefixed by the
                        // playlist folder when set: folder "audio" and URI "ep1.mp3" open
                        // "audio/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(audioTaskListener);
                            pendingTrackInfoTask = assetTask;
                            try {
                                String fileName;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    fileName = item.uri;
                                } else {
                                    fileName = folder + "/" + item.uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(audioTaskListener);
                            pendingTrackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted step after the current show has finished.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, including any URL while lastBadHtml
     * is still null.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once and posts the dialog work to uiHandler, so callers on any
     * thread can use it. An empty or null result shows only the item title. Otherwise the song
     * title goes below the item title after a blank line, and the stream-status section lists
     * online or offline status, listeners, peak, maximum and bitrate. Example: "Live" and song
     * "Tune" give "Live", an empty line, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title
                                + eol + eol + result.getSongTitle() : item.title;
                        String shoutcastInfo = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    // Artist, album and year are always cleared here, so their sections are
                    // hidden; the description comes from the item and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }
}
