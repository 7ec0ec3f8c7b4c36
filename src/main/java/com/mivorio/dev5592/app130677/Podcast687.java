/*
 * Shows a podcast episode list and drives playback through a bound audio service and a bound
 * download-cache service. onStart binds both services and registers four local broadcast
 * receivers; onStop saves the playlist and the cache, unbinds both services and unregisters the
 * receivers, so the receivers only listen between those two calls. The playlist is either built
 * directly from resource arrays or, when those arrays are expandable, loaded or expanded by a
 * separate playlist-manager service; its broadcasts replace the playlist field and hand the new
 * playlist to the adapter and the audio service. A background CacheSyncTask reconciles each
 * track's cache record with the files on disk and with the player state. Long-press menu entries
 * carry the track position as item id and the action as group id, and onContextItemSelected
 * dispatches on that group; track-info and progress dialogs use managed dialog ids 2 and 3, with
 * their state kept in the saved Bundle.
 */
package com.mivorio.dev5592.app130677;

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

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
 * The activity is its own click, item-click and context-menu listener: it passes itself three
 * times to the PlaylistAdapter constructor, and row events come back through onClick, onItemClick
 * and onCreateItemContextMenu.
 */
public class Podcast687 extends MivorioActivity implements View.OnClickListener,
    PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * isNewHtml skips a live-stream info download when the item's uri equals this value. It is
     * written to and read back from the saved Bundle under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called for the audio service. Together with serviceBound it
     * stops onStart from binding twice, and it tells onStop whether unbindService is needed.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds but leaves this reference in
     * place; only onDestroy clears it, so most methods null-check this field rather than
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection completes and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Mirrors serviceBindRequested for the cache service, guarding against a second bind in
     * onStart and deciding whether onStop unbinds.
     */
    private boolean cacheBindRequested;
    /**
     * Bound cache service. Unlike audioService it is cleared in onStop right after unbinding, so
     * the context menu and the sync task see null once the activity is stopped.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private CacheStatusSource adapterSource;
    /**
     * The most recent CacheSyncTask. startCacheSync overwrites it on each call and onStop cancels
     * only the task held here.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its rows and onSaveInstanceState
     * can read its scroll offset.
     */
    private View infoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whichever fetch dialog 3 started: a Downloader for live streams, an AssetInfoTask for assets
     * or a RemoteInfoTask otherwise. The progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask backgroundTask;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), saved as a Parcelable so
     * a recreated activity can fetch again, and cleared once the info is ready, the fetch fails or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is open. Its OK button and cancel listener clear it, and onPrepareDialog
     * fills the rows only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The info fields hold the text shown in dialog 2; populateTrackInfo fills them and they
     * survive recreation through the saved Bundle. A null or empty value hides the matching row.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; onTrackInfoReady resets it to 0 for a newly
     * fetched track.
     */
    int infoScrollY;
    /**
     * Last text placed in the track title view by setTrackTitle; onCreate restores it from the
     * Bundle and shows it again.
     */
    private String statusText;
    /**
     * Kept only when onToolbarSwatchReady reports a value other than -1.
     */
    private int toolbarSwatch;
    /**
     * -1 means not computed yet; onCreate fills it from AppUtils. The share text uses it when it
     * asks AppUtils for the app name.
     */
    int accentColor = -1;
    private TextView trackTitleView;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built in onCreate. It decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once the service and playlist are both ready. onCreate sets
     * it false; onServiceConnected and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean autoStartPending;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu can show progress later; it is also saved in the Bundle so a recreated
     * activity resumes the indicator.
     */
    private boolean refreshInProgress;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * answer; -1 means none. They carry the request across the write-settings screen and the
     * runtime-permission callbacks.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * One Toast reused for shuffle and repeat messages, so quick taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * When false, onCreateItemContextMenu adds no download or download-and-play entries.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Re-read from PodcastPreferences at every onStart, so preference changes made on another
     * screen apply when the user returns.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. It is played once the service and the playlist are both available, then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Feature switches for long-press menu groups 1 to 4: groups 1 to 3 do nothing while their
     * switch is false, and the share entry is added only while shareEnabled is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share item is shown as an always-visible action; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Held so showRefreshProgress and hideRefreshProgress can expand or collapse its action view;
     * null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Toggled by blinkRunnable on each run, so consecutive runs alternate the time label between
     * visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * Reconciles playlists when the audio service connects. A service with no tracks adopts this
     * activity's playlist; a service already on the same playlist keeps its instance and the
     * activity adopts it, so both share one current-track cursor. A cache sync and any pending
     * auto-play follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService can come back null here; the block below is skipped in that case and
            // only the menu is rebuilt.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isIdle();

            // Without a playlist nothing is reconciled here; refreshPlaylistAdapter and the
            // playlist-manager receiver repeat the service handoff once a playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist playlistToRestore = audioService.getPlaylist();
                // An empty service playlist counts as none, so this activity's playlist is pushed
                // to the service.
                if (playlistToRestore == null || playlistToRestore.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value every play intent in this activity sends as
                    // its PLAYER_TYPE extra.
                    audioService.playerType = 2;
                    audioService.setActive(isRefreshNeeded());
                } else if (playlist.isSamePlaylist(playlistToRestore)) {
                    // Keep the playlist instance the service is already using.
                    playlist = playlistToRestore;
                    audioService.playerType = 2;
                    audioService.setActive(isRefreshNeeded());
                    isRefreshNeeded();
                    // The adapter is switched to the same instance, otherwise its rows would read
                    // the current track from the discarded copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistToRestore);
                    }
                }
                isRefreshNeeded();

                // Runs a sync now that the service can report which track is playing, so PLAYING
                // and STREAMING marks can be corrected.
                startCacheSync();

                // Idle means nothing is playing, or what is paused belongs to another playlist;
                // only then does auto-play take over the service. A paused track of this same
                // playlist counts as busy and is not restarted.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over autoStartPending. Both requests are cleared
                // even when the service was busy, so auto-play is attempted once per request.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the service's
            // playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, makes it load the cache files this activity uses, gives the adapter
     * access to per-track cache status and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared file is made current and this activity's own file is passed to
            // loadCacheFileIfNotMarked; onStart repeats both calls when the binding already
            // exists.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast687_cache.dat");
            isRefreshNeeded();

            // setActive(true) is sent only when the service is already on this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads each row's download state from the service through the
            // CacheStatusSource interface.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            // A sync pass runs once the service exists, because CacheSyncTask does nothing while
            // cacheService is null.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter's status source is detached below so rows stop querying a disconnected
            // service.
            adapterSource = null;
            isRefreshNeeded();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible, producing a blink when
     * BlinkTimer runs it repeatedly.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label and reposts itself one second
     * later while the service is playing; once playback stops it is not rescheduled. A position of
     * -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.formatMillis(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Stop this runnable when the player is not playing,
                        // so it doesn't run forever.
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isIdle();
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    static boolean isIdle() {
        return false;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with no flags. PendingIntents whose
     * intents differ only in extras are matched by request code, so callers pass a fresh code from
     * RequestCodes.next() to keep one track's intent from reusing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int
        trackNumber, String playlistTitle, int requestCode) {
        int flags = 0;
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist,
            trackNumber, playlistTitle), flags);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the playlist-manager action prefix, the title when it is not null
     * or empty, and a nested PendingIntent that asks the playlist manager to load the saved
     * playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackNumber,
        String playlistTitle) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
            AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackNumber);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        String playlistManagerPrefix = Podcast687_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
            playlistManagerPrefix);

        if (playlistTitle != null && !playlistTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", playlistTitle);
        }
        Intent loadIntent = Podcast687_PlaylistManager.createLoadIntent(context, "Podcast687_playlist.json");
        int flags = 0;
        // The nested load intent gets its own request code, so each call creates a PendingIntent
        // for it rather than reusing an existing one with an equal intent and code.
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent,
                flags));
        return playIntent;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog, refresh and status state from the Bundle, and obtains a
     * playlist. Non-expandable resources are built into a playlist right here; expandable ones are
     * requested from the playlist manager, whose broadcast fills the playlist later. When the
     * manager is already loading or expanding, onCreate waits for that result instead of starting
     * another request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast687_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows changing never resize the RecyclerView itself, so it can skip re-measuring on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 sentinel means the accent colour has not been fetched yet.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean savedInfoDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was running, which below forces the
            // playlist reload to use a zero age limit.
            if (pendingItem != null) {
                savedInfoDialog = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again straight away, so an earlier error message
            // survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so only an AutoPlayTrack extra can trigger auto-play from a
        // launch.
        autoStartPending = false;

        Intent launchingIntent = getIntent();
        // Read only on a fresh launch; after recreation the launch intent is the same one already
        // handled.
        if (launchingIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }

        // With the manager idle, the resource arrays decide whether the playlist must be expanded
        // by the manager or can be built locally.
        if (!Podcast687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast687_track_types,
                R.array.Podcast687_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload without an age limit while the track info dialog is being restored.
                long maxAge;
                if (showingTrackInfo) {
                    maxAge = 0;
                } else if (savedInfoDialog) {
                    maxAge = 0;
                } else {
                    // 86400000 ms is 24 hours; the value is passed to the manager as
                    // MAX_AGE_MILLISECS.
                    maxAge = 86400000L;
                }

                // The answer comes later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Until then
                // playlist stays null and the RecyclerView has no adapter, which is why many
                // methods null-check the adapter.
                requestPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with manual source, repeat off and the episode screen as detail activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast687/podcast_playlist_103";
                expander = expander.addTracks(this,
                    R.array.Podcast687_track_files,
                    R.array.Podcast687_track_titles,
                    R.array.Podcast687_track_descriptions,
                    R.array.Podcast687_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                // On creation both playlist and audioService are still null, so getShuffleMode
                // yields SEQUENTIAL here.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast687_Episode";
                playlist = expander.build();

                // Creates the adapter at once, since no manager broadcast will arrive for a
                // locally built playlist.
                refreshPlaylistAdapter();
            }
        } else {
            // A restored activity keeps the flags it saved; only a fresh launch recomputes them
            // while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast687_track_types,
                    R.array.Podcast687_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expansion already under way; with no menu item yet,
            // showRefreshProgress only records the request for onCreateOptionsMenu.
            if (Podcast687_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending fetch, dialog contents and scroll offset, refresh flags and status text
     * under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while dialog 2 is showing; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. Each step is
     * guarded by its flag or field, so an onStart that follows another onStart without onStop does
     * not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast687_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so no receiver is registered twice.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            // An intent with no categories still matches a filter that lists one, so this category
            // does not exclude plain broadcasts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Tears down in a fixed order: persist the playlist, cancel the sync task, unbind the audio
     * service, detach the adapter from the cache service, ask for the cache to be saved, unbind
     * the cache service, unregister the receivers and drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is saving or expanding,
        // because an expansion here is requested with SAVE_AFTER_EXPANDING and writes the same
        // file.
        if (playlistExpandable) {
            if (!Podcast687_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // cancel(true) makes the task's loop stop at its next isCancelled check and suppresses
            // its onPostExecute redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops reading from the cache service before that service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Runs before cacheService is nulled below; the reference may already be null if the
        // connection never completed.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // Dropping the view references makes setTrackTitle look its view up again next time.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh indicator and clears the deferred flag, so a stopped activity does
        // not reopen it from a stale request.
        hideRefreshProgress();
    }

    /**
     * Stops any track-info fetch before the activity goes away; audioService is released here
     * rather than in onStop.
     */
    @Override
    public void onDestroy() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while that
     * info is fetched. The managed-dialog mechanism creates each once and calls onPrepareDialog
     * before every display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                int layoutID = R.layout.audio_track_info;
                // Kept in infoView so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                infoView = factory.inflate(layoutID, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface
                            dialog, int whichButton) {
                            // Both ways out of the dialog clear the flag, so a later recreation
                            // does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For dialog 2 it fills the info rows; for
     * dialog 3 it starts the fetch for pendingItem, so showing dialog 3 is what launches the
     * background task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional row shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are GONE. For example an empty infoArtist with
                // infoAlbum set leaves only the album trio visible.
                if (showingTrackInfo && infoView != null) {
                    TextView textView;
                    View textHeadingView;
                    View textLineView;

                    textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // A missing or empty title falls back to the track_has_no_title string
                        // instead of hiding the row.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            title = infoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    textHeadingView = infoView.findViewById(R.id.artist_heading);
                    textLineView = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.GONE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeadingView = infoView.findViewById(R.id.album_heading);
                    textLineView = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.GONE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeadingView = infoView.findViewById(R.id.year_heading);
                    textLineView = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.GONE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    textLineView = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.GONE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeadingView = infoView.findViewById(R.id.description_heading);
                    textLineView = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(
                                R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // is laid out; a ScrollView clamps scrollTo to its current content
                                // height, so scrolling earlier could stop short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textHeadingView != null) {
                            textHeadingView.setVisibility(View.GONE);
                        }
                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Copied to a final local so the runnable in the error path below can still use it
                // after pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch status through a Downloader unless isNewHtml rejects the
                    // uri, in which case the info dialog appears at once with the empty result:
                    // title only and no stream statistics.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener listener = new PodcastActivityDownloadListener(this, item);
                            Downloader downloader = new Downloader(listener);
                            backgroundTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoReady(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new PodcastActivityInfoCallback(this, item);
                        // Asset uris are relative to the playlist's folder: folder audio and uri
                        // a.mp3 open audio/a.mp3, while a null or empty folder opens the uri as it
                        // is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            backgroundTask = assetTask;
                            try {
                                String assetFilename = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                backgroundTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            populateTrackInfo(Podcast687.this, item, null);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            backgroundTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next main-loop
                    // pass.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
     * the refresh item only while needRefreshAction is set; a refresh indicator deferred by
     * showRefreshProgress is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);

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
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is hidden when no track of this playlist is current.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean usingActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The item is visible only when the service is on this same playlist and the
                // playlist has a current index other than -1.
                int current = playlist.getCurrentIndex();
                enabled = usingActivePlaylist && current != -1;
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. Shuffle choices, unknown items and repeat choices without a playlist
     * leave handledLocally false so the superclass also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledLocally = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean gotTrack = false;
                if (playlist != null && audioService != null) {
                    boolean usingActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();
                    if (usingActivePlaylist && current != -1) {
                        // CLEAR_TOP reuses an episode screen already on the back stack; the
                        // playlist is published to the manager before launch, as onItemClick does.
                        intent = new Intent(this, Podcast687_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast687_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        gotTrack = true;
                    }
                }
                if (!gotTrack) {
                    Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // Shuffle choices update the playlist but leave handledLocally false, so the
            // superclass still processes the same item.
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                handledLocally = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                handledLocally = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledLocally = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledLocally = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledLocally = false;
                }
                break;
            }
            case R.id.refresh: {
                // The list position and current track are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                requestPlaylistExpand();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast687");
                break;
            }
            // Share text comes from the service's now-playing text plus the current item's uri
            // while the service is active, otherwise from the playlist's current item, and falls
            // back to a listening-to message with the app name. With now-playing text Ep 5 and
            // item uri u, the text is the listening_to string for Ep 5, a space, then u.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                        // The no_track placeholder is not shared as a title, leaving just the uri.
                        if (!nowPlayingTitle.equals(
                            getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to, nowPlayingTitle);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    trackTitle = buildTrackLabel(current);
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handledLocally = false;
                break;
            }
        }

        // Items handled here return true without consulting the superclass.
        return handledLocally || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int standardColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are stored on every pause, so restoreListPosition
        // has a fresh value when the list is rebuilt.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * After returning from the background, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED runs a new expansion, SAVED reloads the file with the 24-hour age
     * limit, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast687_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Transport controls. Play hands this playlist to the service and starts at its current index;
     * prev and next go through the service only when it is on this playlist, otherwise they move
     * the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // With no playlist the index sent is 0; a playlist's getCurrentIndex can also
                    // return -1, which is sent unchanged.
                    int current = 0;
                    if (playlist != null) {
                        current = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", current);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast687");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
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
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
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
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String toastText;
                // The toggle reads the playlist's mode first, so it flips what the playlist holds:
                // SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(toastText);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu entries carry the track position as item id and the action as group id, as
     * onCreateItemContextMenu adds them; an item id of -1 goes to the superclass. Group 6 opens
     * track info, 1 to 3 set sounds, 4 shares, 11 to 19 are playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Setting pendingItem before showDialog(3) matters: onPrepareDialog reads it to start the
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 each need their switch on. Without write access to system settings,
            // the user is first sent through requestWriteSettingsPermission, which resumes in
            // onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (hasWriteSettingsPermission()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (hasWriteSettingsPermission()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (hasWriteSettingsPermission()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackTitle = buildTrackLabel(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-and-play applies only to remote, non-live items. The play PendingIntent
            // from createPlayPendingIntent is handed over with the download request, directly when
            // the cache service is bound or as DOWNLOAD intent extras with AUTOPLAY set otherwise.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position,
                            audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast687");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same two paths as group 11, with AUTOPLAY false and no play
            // intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Stream and play both go through playTrackAt, which passes any saved resume point to
            // the service.
            case 15: {
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast687");
                break;
            }
            case 16: {
                // Pause and stop act only when the selected row is the service's current track on
                // this same playlist.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            }
            // Rewind needs the audio service even for a track that is not playing. For the current
            // track the player seeks to 0 and saved progress is reset; for any other track only
            // the cache progress is reset, which needs the cache service. The list redraws only
            // when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent that starts it.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE with a synchronous commit, and shows toastText when it is non-empty; menu
     * callers pass null so no toast appears.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings =
            getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Formats a track as the listening_to string around title (artist, album, date) uri, leaving
     * out empty parts. Title Ep 1 with album Show and a date but no artist gives Ep 1 (Show,
     * abbreviated date) uri. With no title only the uri is used, and with neither the string gets
     * an empty argument.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String releaseDate = track.date;
                boolean foundArtist = (artist != null && artist.length() > 0);
                boolean foundAlbum = (album != null && album.length() > 0);
                boolean foundReleaseDate = (releaseDate != null && releaseDate.length() > 0);

                if (foundArtist || foundAlbum || foundReleaseDate) {
                    title += " (";

                    if (foundArtist) {
                        title += artist;
                        if (foundAlbum) {
                            title += ", " + album;
                        }
                        if (foundReleaseDate) {
                            Date d = DateParser.parse(releaseDate);
                            title += ", " + DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (foundAlbum) {
                            title += album;
                            if (foundReleaseDate) {
                                Date d = DateParser.parse(releaseDate);
                                title += ", " + DateUtils.formatDateTime(this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (foundReleaseDate) {
                            Date d = DateParser.parse(releaseDate);
                            title += DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                // In this branch the title is non-empty, so a space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
                trackTitle = title;
            } else {
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Handles the audio service's broadcasts: state changes redraw the list, position updates move
     * the seek bar and time label, and errors replace the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while this activity's playlist is the one being played.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                    int type = intent.getIntExtra(
                        "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is in the same units as getPosition and is formatted
                        // with TimeFormatter.formatMillis, keeping the label in step with
                        // progressRunnable.
                        int position =
                            intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        isIdle();
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                    isTextUpdateIgnored();
                } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change.
                } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState keeps it, and looks up the title view lazily because
     * onStop and playTrackAt reset the cached reference.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    static boolean isTextUpdateIgnored() {
        return false;
    }

    /**
     * Background pass that aligns each tracked cache record with the file system and the player.
     * Pinned records whose file is gone are unpinned, DOWNLOADED records become pinned or reset to
     * NONE, QUEUED remote items are requested again, and PLAYING or STREAMING marks move to the
     * track really playing. It returns whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] array) {
            boolean changed = false;
            // The activity's fields are read once into locals so the whole pass works on one set
            // of references even if the activity replaces them meanwhile.
            final AudioCacheService cacheService = Podcast687.this.cacheService;
            final Playlist playlist = Podcast687.this.playlist;
            final AudioService audioService = Podcast687.this.audioService;

            if (playlist != null && cacheService != null) {
                // When external storage is unavailable, files are treated as missing, so pinned
                // records get unpinned and DOWNLOADED ones reset to NONE.
                boolean filesAllowed = StorageUtils.isExternalStorageAvailable();
                boolean queuedAllowed = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean usingActivePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                    AudioItem current;
                    if (usingActivePlaylist) {
                        current = audioService.getCurrentItem();
                    } else {
                        // When another playlist is active, current is AudioItem.empty(); the later
                        // state updates are also gated on usingActivePlaylist.
                        current = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrentItem = item.isSameAs(current);

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                    cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    // Check on the actual file.
                                    boolean exists = false;
                                    if (filesAllowed) {
                                        exists = isCachedFileReady(
                                            Podcast687.this,
                                            cacheItem.fileName);
                                    }
                                    if (!exists) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state =
                                        cacheItem.state;
                                    if (state == CacheItem.CacheState.
                                        DOWNLOADED) {
                                        // Check on the actual file.
                                        boolean exists = false;
                                        if (filesAllowed) {
                                            exists = isCachedFileReady(
                                                Podcast687.this,
                                                cacheItem.fileName);
                                        }

                                        // A finished download whose file exists becomes pinned, so
                                        // later passes take the pinned branch; a missing file
                                        // resets the record to NONE. Either way the list needs a
                                        // redraw.
                                        if (exists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state =
                                    cacheItem.state;
                                // A QUEUED remote, non-live item is requested again; this does not
                                // count as a change for redrawing.
                                if (queuedAllowed &&
                                    state == CacheItem.CacheState
                                        .QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(
                                            item.uri, false);
                                    }
                                } else if (state == CacheItem.
                                    CacheState.PLAYING ||
                                    state == CacheItem.
                                        CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current item is downgraded to STOPPED.
                                    if (!usingActivePlaylist ||
                                        !sameAsCurrentItem) {
                                        cacheService.setState(uri,
                                            CacheItem.CacheState.
                                                STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets the live player state: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, paused gives
                            // PAUSED.
                            if (usingActivePlaylist &&
                                sameAsCurrentItem) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.
                                            STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.
                                            PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.
                                        PAUSED;
                                } else {
                                    // A stopped player leaves the record untouched and does not
                                    // mark the pass as changed.
                                    continue;
                                }
                                cacheService.setState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service there is no current track, so only the file checks
                    // run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                    cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    // Check on the actual file.
                                    boolean exists = false;
                                    if (filesAllowed) {
                                        exists = isCachedFileReady(
                                            Podcast687.this,
                                            cacheItem.fileName);
                                    }
                                    if (!exists) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state =
                                        cacheItem.state;
                                    if (state == CacheItem.CacheState.
                                        DOWNLOADED) {
                                        // Check on the actual file.
                                        boolean exists = false;
                                        if (filesAllowed) {
                                            exists = isCachedFileReady(
                                                Podcast687.this,
                                                cacheItem.fileName);
                                        }

                                        if (exists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds; a cancelled task does not
            // redraw.
            if (!isCancelled() && (Boolean)result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Scrolls back to the row stored by savePlaybackState under listIndex, or to row 0 when
     * nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when the cache service is bound and the file name maps to a path that exists; a
     * null or empty name counts as not ready.
     */
    static boolean isCachedFileReady(Podcast687 activity, String cacheDotUri) {
        boolean cachedFileReady = false;
        AudioCacheService cacheService = activity.cacheService;
        if (cacheService != null && cacheDotUri != null &&
            cacheDotUri.length() > 0) {
            String path = cacheService.getFilePath(cacheDotUri);
            File cachedFile = new File(path);
            cachedFileReady = cachedFile.exists();
        }
        return cachedFileReady;
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state; receivers
     * and the prev and next buttons use it to decide whether the service is this screen's to
     * drive.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
            audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view and clears the deferred flag once it is shown.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Deferred until the menu item exists.
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a deferred request cannot bring the indicator back later.
        refreshInProgress = false;
    }

    /**
     * Registers a playlist built from the expander settings, with no tracks added, as the
     * manager's current playlist and asks the manager to expand the four resource arrays into it
     * and save the result to the JSON file. The outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast687_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast687/podcast_playlist_103";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast687_Episode";
        Podcast687_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast687_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast687_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast687_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast687_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
            "Podcast687_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge through as
     * MAX_AGE_MILLISECS; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.action.LOAD",
            null, this, Podcast687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
            "Podcast687_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Loaded and expanded playlists replace the activity's playlist, keep its repeat and shuffle
     * choices, take over the service's current track and are rebound to the adapter. A failed load
     * falls back to expanding from resources, and an ERROR whose status is ERROR_EXPANDING hides
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // True when the service is connected and either has no playlist or has this same
                // playlist; for example a service on another podcast's playlist gives false, so
                // the new playlist is not pushed to it here.
                boolean serviceWasUsingOldPlaylist = audioService != null && !(
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep this activity's repeat and shuffle settings for the new playlist.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Podcast687.defaultRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast687_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restorePlaylistPosition copies the service's current track and playback
                    // state into the new playlist and hands it to the service when it qualifies.
                    restorePlaylistPosition(Podcast687.this, playlist);
                    refreshPlaylistAdapter();

                    // The loaded playlist is saved again at once, which also makes it the
                    // manager's current playlist.
                    savePlaylist();

                    if (serviceWasUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheUpdatePending();
                    isIdle();
                    isRefreshNeeded();

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean serviceWasUsingOldPlaylist = audioService != null && !(
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep this activity's repeat and shuffle settings for the new playlist.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Podcast687.defaultRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist latestPlaylist = Podcast687_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistPosition(Podcast687.this, playlist);
                    refreshPlaylistAdapter();

                    if (serviceWasUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isRefreshNeeded();

                    supportInvalidateOptionsMenu();
                }
                // The refresh indicator is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusText = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw
                    // IllegalArgumentException.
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

    /**
     * Handles cache broadcasts: status changes redraw the list, deleting a track of this playlist
     * shows a toast, reloading either cache file this activity uses starts a new sync and redraws,
     * and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isRefreshNeeded();

            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int trackNumber = playlist.indexOfUri(fromUri);
                        if (trackNumber != -1) {
                            Toast.makeText(Podcast687.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this activity loads trigger a sync; loads of other
                // files are ignored.
                if (filename != null && (
                    filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast687_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast687.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static boolean isRefreshNeeded() {
        return true;
    }

    private static boolean isCacheUpdatePending() {
        return false;
    }

    /**
     * False for a null uri or the uri stored in lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String fileUri) {
        return fileUri != null && !fileUri.equals(lastBadHtml);
    }

    /**
     * Fills the dialog 2 fields; artist, album and year are set empty so their rows hide. With a
     * result other than the shared empty one, a non-empty song title is added after a blank line
     * and the stream statistics become five lines: online or offline (status 0 shows offline),
     * current and unique listeners, peak, maximum and bitrate.
     */
    static void populateTrackInfo(Podcast687 podcast, AudioItem item, DownloadResult
        result) {
        String title;
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String delim = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                title = item.title + delim + delim + result.getSongTitle();
            } else {
                title = item.title;
            }
            shoutcast = podcast.getString(result.status != 0 ? R.string.
                metadata_status_online : R.string.metadata_status_offline) + delim +
                podcast.getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners) + delim +
                podcast.getString(R.string.metadata_peak_listeners, result.peakListeners) +
                delim + podcast.getString(R.string.metadata_max_listeners, result.maxListeners) + delim +
                podcast.getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            title = item.title;
            shoutcast = "";
        }

        podcast.infoTitle = title;
        podcast.infoShoutcast = shoutcast;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog with its scroll reset to the top.
     */
    private void onTrackInfoReady(final AudioItem item, final DownloadResult result) {
        backgroundTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    populateTrackInfo(Podcast687.this, item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its playback state name and current index, to the activity's private preferences with a
     * synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int restoreTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", restoreTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the time label up lazily and caches it for later updates.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(
                R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Write-settings access is checked only on Android M and later; earlier versions report it as
     * granted.
     */
    private boolean hasWriteSettingsPermission() {
        final boolean hasWriteSettingsPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettingsPermission = Settings.System.canWrite(this);
        } else {
            hasWriteSettingsPermission = true;
        }
        return hasWriteSettingsPermission;
    }

    /**
     * Both buttons share proceedListener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String explanation,
        DialogInterface.OnClickListener proceedListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, proceedListener).setNegativeButton(android.R.string.cancel, proceedListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request and explains it; OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the request. Cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackNumber) {
        pendingPermissionGroup = soundType;
        pendingPermissionItem = trackNumber;

        DialogInterface.OnClickListener proceedListener =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            proceedListener, cancelListener);
    }

    /**
     * Request code 50 returns from the write-settings screen; the remembered sound request resumes
     * only if access is now granted and both pending values are set, otherwise they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (hasWriteSettingsPermission()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        requestSetSound(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate, storage permission. Without it the permission is requested, after a rationale
     * dialog when Android asks for one, using the sound type as request code so
     * onRequestPermissionsResult maps 1 to 3 back to ringtone, notification and alarm. With it the
     * type is mapped to a RingtoneManager type and setRingtone runs, then the pending request is
     * cleared.
     */
    private void requestSetSound(int type, int item) {
        pendingPermissionGroup = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener proceedListener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionGroup equals type at this point, so for example
                                // a notification request uses request code 2 and comes back as
                                // TYPE_NOTIFICATION.
                                ActivityCompat.requestPermissions(Podcast687.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionGroup);
                                break;

                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    proceedListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        int soundType;
        switch (type) {
            case 1: {
                soundType = RingtoneManager.TYPE_RINGTONE;
                setRingtone(item, soundType);
                break;
            }
            case 2: {
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(item, soundType);
                break;
            }
            case 3: {
                soundType = RingtoneManager.TYPE_ALARM;
                setRingtone(item, soundType);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * An empty grantResults is treated as denied; the pending request is cleared in every case
     * after the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.
                    PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.
                    PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.
                    PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager is taken as having one.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = true;
        TelephonyManager tm =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneRadio = false;
            }
        }
        return hasPhoneRadio;
    }

    private static boolean isExternalStorageMounted() {
        boolean mediaMounted = false;
        String media = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(media)) {
            mediaMounted = true;
        }
        return mediaMounted;
    }

    /**
     * Checks storage, playlist, index and type before starting SetRingtoneService with the item,
     * the playlist folder and the sound type. Live streams are refused, and a ringtone needs a
     * phone radio while notification and alarm sounds do not; each failure shows its own toast.
     */
    private void setRingtone(int item, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if ((hasPhoneRadio() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(setRingtoneIntent);
                    } else {
                        String toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String toastMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String toastMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Repeat mode given to a loaded or expanded playlist when the previous playlist had none.
     */
    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Order of preference: the playlist's mode, then the service's, then SEQUENTIAL. A playlist
     * whose mode is null returns null without consulting the service.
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
     * Throws for anything but the three RingtoneManager types; every caller in this class passes
     * one of those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Each call starts a new task and stores it in cacheTask; a task still running from an earlier
     * call keeps running.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Negative positions are ignored. The playlist is published as the manager's current playlist
     * before launching, and the launch goes through AdLoader's interstitial with an
     * ActivityLaunchAction.
     */
    @Override
    public void onItemClick(int item) {
        if (item < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast687_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", item);
        Podcast687_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the long-press menu for a valid row. Remote tracks not yet downloaded get download,
     * cancel, stream, pause, stop and rewind entries according to cache and service state;
     * downloaded or local tracks get play, pause, stop, rewind and delete according to the
     * playlist's playback state. Without a bound cache service only share can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean playMenuShown = false;
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                    !cacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        final String uri = item.uri;
                        CacheItem.CacheState state;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; a STREAMING track gets plain download but not
                        // download-and-play.
                        boolean showDownload = cacheService != null &&
                            (state = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;
                        if (showDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.
                                CacheState.STREAMING) {
                                menu.add(11, position,
                                    0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                        }
                    }
                    final String uri = item.uri;
                    boolean showCancelDownload = cacheService != null &&
                        cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (showCancelDownload) {
                        menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = cacheService != null &&
                        (state = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING;
                    if (showStream) {
                        menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                    }

                    boolean usingActivePlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    playMenuShown = usingActivePlaylist && playlist.isCurrentIndex(position);
                    if (playMenuShown && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                    }
                    // For the current track, rewind needs a live position above 0; for other
                    // tracks it needs saved cache progress above 0.
                    if (playMenuShown && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int resumePoint = cacheService.getProgress(item.uri);
                        if (resumePoint > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean usingActivePlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrackSelected =
                        usingActivePlaylist && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the current track and the playlist state
                    // is Playing.
                    if (!currentTrackSelected ||
                        state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                    }
                    if (currentTrackSelected) {
                        if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int resumePoint = cacheService.getProgress(item.uri);
                        if (resumePoint > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carries the service's current track into a new playlist before handing it over. If the
     * service's playlist does not match the activity's previous one, it must be the same playlist
     * as the new one or nothing happens; the service's item is then found in the new list by
     * identity, then by uri, and made current. Finally the playback state is copied and the
     * playlist goes to the service.
     */
    static void restorePlaylistPosition(Podcast687 podcast, Playlist playlist) {
        if (podcast.audioService != null && playlist != null) {
            Playlist playlistToRestore = podcast.audioService.getPlaylist();
            if (playlistToRestore != null) {
                Playlist.ensureInitialized();

                if (!playlistToRestore.matches(podcast.playlist)) {
                    if (!playlistToRestore.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int current = playlistToRestore.getCurrentIndex();
                    // The service's own index is kept only when its item is the one the service
                    // reports as current; otherwise the item is searched for in the new playlist.
                    if (current == -1 || !AudioItem.areSame(playlistToRestore.getItem(
                        current), podcast.audioService.getCurrentItem())) {
                        AudioItem currentTrack = podcast.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            current = playlist.indexOf(currentTrack);
                            if (current == -1) {
                                current = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (playlist.isValidIndex(current)) {
                        playlist.setCurrentIndex(current);
                    }
                }

                playlist.playbackState = podcast.audioService.getPlaybackState();
            }

            podcast.audioService.setPlaylist(playlist);
            podcast.audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use or rebinds the playlist and cache source, restores the
     * scroll position, then runs pending auto-play under the same idle rule as the service
     * connection. If the service is not connected yet, the pending request waits for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                cacheService,
                R.layout.podcast_list_row_podcast687));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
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
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                    !activePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                    !activePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No auto-play request: returns without touching autoStartPending.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has that row and the service is connected,
     * sends PLAY with the index and the cache's resume point. A resume point of 0 or more is sent
     * as SEEK_TO; -1 sends none.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int resumePoint = cacheService.getProgress(item.uri);
                if (resumePoint >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", resumePoint);
                }
            }
            startService(playIntent);
            // The title view is looked up again on its next update.
            trackTitleView = null;
            // If the connection has dropped, binding is requested again with the same intent so
            // onServiceConnected can reconcile the playlist.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one before starting the service, because the
     * SAVE intent carries only the file name; the manager writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev5592.app130677.Podcast687.PlaylistManager.action.SAVE", null, this,
            Podcast687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
            "Podcast687_playlist.json");

        Podcast687_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
}
