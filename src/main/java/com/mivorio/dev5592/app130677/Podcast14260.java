/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and ringtone setting
 * for them through bound services. onStart binds AudioService for playback and AudioCacheService
 * for per-track download state, and registers four local broadcast receivers; onStop saves the
 * playlist, cancels the background cache sync, unbinds both services and unregisters the
 * receivers. The playlist is either built in place from resource arrays or loaded and expanded by
 * the Podcast14260_PlaylistManager service, whose results come back as broadcasts and replace the
 * shown playlist. When the services connect, the activity hands its playlist to the playback
 * service, or adopts the service's instance of the same playlist, then starts CacheSyncTask to
 * reconcile cache records with files on storage. Context menu groups carry action codes and item
 * ids carry row positions, and dialogs 2 and 3 show track info and the spinner shown while it
 * loads.
 */
package com.mivorio.dev5592.app130677;

import android.Manifest;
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
 * Acts as its own list adapter's click and context-menu listener: refreshEpisodeList passes this
 * activity three times to the PlaylistAdapter constructor, so row taps arrive in onItemClick and
 * long presses in onCreateItemContextMenu.
 */
public class Podcast14260 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * -1 means the accent colour has not been read yet; onCreate fills it once from
     * AppUtils.getAccentColor, and it is later passed to AppUtils.getAppName when share text falls
     * back to the app name.
     */
    int accentColor = -1;

    /**
     * Together with pendingTrackIndex, remembers which ringtone action (codes 1 to 3) and which
     * row are waiting on a permission; -1 in either field means nothing is pending, and
     * onActivityResult resumes the action only when both hold real values.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position for the pending ringtone action; it is cleared back to -1 on every cancel,
     * denial or completed request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in each onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused for the shuffle and repeat messages, so rapid taps replace the visible
     * text instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    private AudioService audioService;
    private int pendingSeekOffset = -536870913;
    private int lastSeekOffset = -536870913;
    /**
     * playbackBound turns true in onServiceConnected; playbackBinding turns true as soon as
     * bindService is called, so onStop unbinds even when the connection callback has not arrived
     * yet.
     */
    private boolean playbackBound = false;
    private boolean playbackBinding = false;
    /**
     * This flag and the two below gate context menu groups 1, 2 and 3 in onContextItemSelected; a
     * group does nothing while its flag is false.
     */
    private boolean ringtonePermissionAsked = false;
    private boolean alarmPermissionAsked = false;
    private boolean notificationPermissionAsked = false;
    /**
     * Controls whether the per-row share item (group 4) is added and whether group 4 selections
     * are acted on.
     */
    private boolean contextShareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Static, so it applies to every instance; when false, the download and download-and-play rows
     * are left out of the context menu.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters and nulls it, which prevents double registration across start
     * and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Information about selected tracks
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is on screen; saved under ShowingTrackInfo so a
     * recreated activity can tell that the dialog was open.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and re-applied
     * in onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text shown in dialog 2; applyTrackInfo fills them,
     * onSaveInstanceState persists them, and onPrepareDialog hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
     * a Parcelable so dialog 3 can restart the fetch after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * A URI compared by isNewBadHtml: a live stream whose URI equals it skips the metadata
     * download and shows basic info only; it is kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion; it selects
     * between asynchronous load and expand through the manager service and building the playlist
     * inline, and only an expandable playlist is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshEpisodeList that sees both a playlist
     * and the service plays track 0 if the service is idle, then clears the flag.
     */
    private boolean autoPlayOnLoad;
    /**
     * Toggled by blinkRunnable on every run so the current time view alternates between visible
     * and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; it moves dialog work out of callbacks and out of onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Non-null only while the refresh item is kept in the options menu; the spinner methods expand
     * or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is inflated.
     */
    private boolean refreshSpinnerActive;
    /**
     * Decides whether the refresh item stays in the menu; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * The playlist shown in the list; it is replaced by manager broadcasts, or by the service's
     * own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Display rotation captured in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes
     * precedence over autoPlayOnLoad and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last toolbar swatch reported by the base activity; a -1 report leaves the previous value in
     * place.
     */
    private int toolbarSwatch;

    // Used to decide whether to show the Up caret.
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Ignores a -1 swatch so an earlier real colour is not overwritten.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if(swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14260_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Delegates to the shared static ParentChecker with the "material" key to decide whether the
     * Up caret is shown.
     */
    @Override protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Returns the names from the activity_000_classes resource array, which the base activity uses
     * for parent lookups.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ==============================================================================
    // ================================ service connections ================================
    // ==============================================================================

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Three outcomes for our playlist: the service has none or an empty one, so ours is handed
        // over; it has the same playlist, so this activity adopts the service's instance so both
        // share the current index and state; or it has a different playlist, which is left alone.
        // Cache sync and the one-time auto-play follow in every case where both objects exist.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Reads the service from the binder's serviceReference; a null result skips the
            // playlist block below, but playbackBound is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playbackBound = true;
            // assign our playlist to the service if it isn't already playing OUR playlist
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or zero-size playlist in the service counts as free, so ours is installed
                // and the service is marked active with player type 2.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Swapping to the service's instance makes later index and state changes
                        // made by the service visible in this list; the adapter is pointed at the
                        // same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Bring the cache states of the list in line with the service
                startCacheSync();
                // Idle means stopped, or paused on another playlist. Example: paused on our own
                // playlist gives false, so auto-play does not restart a track the user only
                // paused; paused on another show's playlist gives true.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both auto-play flags are cleared even when the service is busy, so auto-play is
                // attempted at most once per launch.
                if(autoPlayTrack >= 0) {
                    if(serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if(autoPlayOnLoad) {
                    if(serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
            // Rebuilds the options menu so goto_current_track's visibility reflects the newly
            // bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            playbackBound = false;
        }
    };

    /**
     * Bound cache service, null until cacheConnection connects and again after onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean audioCacheBinding;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource adapterLoadTask;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Obtained in onCreate; every receiver here registers through it, so they only get broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Sets the cache's current file before loading this podcast's own cache file unless it
            // is already marked, the same order onStart uses when the service is already bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast14260_cache.dat");
            // Reactivates the playback service only when it is already playing this activity's
            // playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter is null when the playlist has not been built yet; refreshEpisodeList
            // later passes audioCacheService into the adapter constructor instead.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            // Runs a cache sync now that both the cache records and possibly the playback state
            // are available.
            Podcast14260.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Detaches the adapter from the lost service so rows stop querying it.
            cacheBound = false;
            adapterLoadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Clears the pending fetch state at once, then posts the UI work to mainHandler so it runs on
     * the main thread whichever thread the fetch callback uses: remove the progress dialog 3, fill
     * the text fields, reset the scroll to the top and show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        pendingTask = null;
        pendingAudioItem = null;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, result);
                    // A freshly fetched track opens at the top; a restored scroll offset only
                    // applies when dialog 2 is re-prepared after recreation.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog strings. A result counts only when non-null and not the same object as
     * DownloadResult.empty(). Example: item title "Episode 1" with song title "Live set" gives
     * "Episode 1", two line separators, then "Live set"; an empty song title leaves just "Episode
     * 1".
     */
    private void applyTrackInfo(AudioItem audioItem, DownloadResult result) {
        boolean hasResult = result != null && result != DownloadResult.empty();
        // Uses the platform line separator so the lines of the listener statistics break correctly
        // in the TextView.
        String newLine = System.getProperty("line.separator");
        if(hasResult) {
            trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + result.getSongTitle() : audioItem.title;
        } else {
            trackInfoTitle = audioItem.title;
        }
        if(hasResult) {
            StringBuilder sb = new StringBuilder();
            // A non-zero status selects the online label and zero the offline one; the listener
            // counts and bitrate follow one per line.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked, so onPrepareDialog hides those three sections; only
        // title, stream statistics and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Each run makes the time view visible if timeBlinkOn was true and invisible otherwise, then
     * flips the flag, so successive runs alternate.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text, and reposts itself on the
     * seek bar every 1000 ms while the service reports playing; it stops when playback stops or
     * seekBar is null, which onStop ensures.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means no position is available; the bar still receives -1
                    // and the text shows 0:00 instead of a formatted time.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    // repeat ourselves every second if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // ==============================================================================
    // ================================ main lifecycle ================================
    // ==============================================================================

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the recycler, ad layout and the time and title views
        // looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14260_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change,
        // which fits the many notifyDataSetChanged calls here.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // Reads the accent colour only when it is still the -1 sentinel.
        if(accentColor == -1) {
            accentColor =  AppUtils.getAccentColor(this);
        }

        // True when the track info dialog was open or a fetch was in progress at save time; a true
        // value makes the playlist load below ignore the saved file's age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            // Each key read here must match the one written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress fetch counts as restoring track info even if the dialog itself
            // was not showing.
            if(pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-shows an error or status message that was on screen before recreation.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                showStatusText(statusText);
            }
            // Restores the spinner, refresh-item and expandability flags so the menu built after
            // recreation matches the earlier one.
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not replay the
        // auto-play request.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is turned off for this screen; only an explicit
        // AutoPlayTrack extra auto-plays.
        autoPlayOnLoad = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // 24-hour age limit, 24 × 60 × 60 × 1000 = 86,400,000 ms, or with 0 while track info is
        // being shown or restored; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        if(!Podcast14260_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14260_track_types, R.array.Podcast14260_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays. In a
                // new instance playlist and audioService are still null here, so getShuffleMode
                // returns SEQUENTIAL.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast14260/podcast_playlist_140";
                builder = builder.addTracks(this, R.array.Podcast14260_track_files, R.array.Podcast14260_track_titles, R.array.Podcast14260_track_descriptions, R.array.Podcast14260_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast14260_Episode";
                playlist = builder.build();
                // Creates the adapter straight away since the playlist is already complete.
                refreshEpisodeList();
            }
        } else {
            // The manager is busy with an earlier request, so no new one is started; expandability
            // is computed only on first creation because a recreated activity restored it above.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14260_track_types, R.array.Podcast14260_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is requested while expansion runs; with no menu yet this only sets
            // refreshSpinnerActive, which onCreateOptionsMenu acts on later.
            if(Podcast14260_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }

        }
        // Set the volume controls to tie to the music audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, adLayout);

        // Records the current rotation from the default display, leaving -1 if no display is
        // returned.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display theDisplay = windowManager.getDefaultDisplay();
        if(theDisplay != null) {
            displayRotation = theDisplay.getRotation();
        }
    }

    /**
     * Remember where we are in the list on pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playback state so restoreListPosition can
        // scroll back later.
        saveListPosition();
        // Reset here and set again in onRetainCustomNonConfigurationInstance.
        activityRetained = false;
    }

    /**
     * Save the playlist, unbind the services and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // this request does not overlap one in progress.
        if(playlistExpandable && !Podcast14260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the service fields, so it is cancelled before those services are
        // released below.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection completed or is still pending, then clears both flags so
        // onStart binds afresh.
        if(playbackBound || playbackBinding) {
            unbindService(playbackConnection);
            playbackBound = false;
            playbackBinding = false;
        }

        // Detaches the adapter from the cache service before that service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Asks for the cache to be saved while audioCacheService still refers to the bound
        // service; the field may be null if the connection never completed.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if(cacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheBinding = false;
            // Dropping the reference stops CacheSyncTask and isFileCached from reaching the
            // unbound service.
            audioCacheService = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; setCurrentTimeText and showStatusText look them up again, and
        // the progress updater stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears the deferred spinner flag.
        stopRefreshSpinner();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change before
        // delegating to the base class.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bind to the audio and cache services and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the default play mode on every start so a change made in the preferences screen
        // takes effect.
        playerType =  PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor mid-bind, so repeated starts do not issue duplicate
        // bindService calls; BIND_AUTO_CREATE creates the service if it is not running.
        if(!playbackBound && !playbackBinding) {
            playbackBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after this activity
        // unbinds; the intent uses the application context.
        if(!cacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if(cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast14260_cache.dat");
        }

        // Register "broadcast receivers" for AudioCacheService broadcasts
        if(audioCacheReceiver == null) {
            // Seven cache actions are matched; the receiver below redraws rows, shows toasts and
            // re-runs the cache sync in response.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Register "broadcast receivers" for AudioService broadcasts
        if(audioServiceReceiver == null) {
            // Five playback actions; AudioServiceReceiver ignores all of them while the service
            // plays another playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            // Results of setting a ringtone through SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            // Load, save and expand results from the playlist manager service; PLAYLIST_NOT_LOADED
            // triggers a fresh expansion.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            // Notifies AdLoader of the restart for expandable playlists only.
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast14260_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Starts the manager's LOAD action for Podcast14260_playlist.json; saved data older than
     * maxAgeMillis is the manager's to judge, and the outcome comes back through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.action.LOAD", null, this, Podcast14260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast14260_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through the static
     * Podcast14260_PlaylistManager.setCurrentPlaylist rather than as an intent extra, and is set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.action.SAVE", null, this, Podcast14260_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast14260_playlist.json");
        Podcast14260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lower-cases "Podcast" and appends a suffix, giving podcast_event.
     */
    private static String getEventName() { return "Podcast".toLowerCase() + "_event"; }

    /**
     * Save the track info dialog state and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);

        // The in-progress item is saved only when a fetch is running, so onCreate can tell the two
        // cases apart by a null result.
        if(pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is taken from the live dialog view only while it shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if(trackInfoShowing && trackInfoView != null) {
            View scrollTarget = trackInfoView.findViewById(R.id.scrollview);
            if(scrollTarget != null) {
                trackInfoScrollY = scrollTarget.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saves the spinner, refresh-item and expandability flags so onCreateOptionsMenu rebuilds
        // the same menu after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch before the activity is destroyed so its result does not try
        // to show a dialog afterwards.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;
        // Clears the playback service reference; the binding itself was already released in
        // onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands the manager a track-less seed playlist with the same name, source, modes and detail
     * activity, plus the resource ids of the track arrays; SAVE_AFTER_EXPANDING asks it to write
     * Podcast14260_playlist.json afterwards.
     */
    private void reloadPlaylist() {
        // Ask the playlist manager to expand the playlist; PLAYLIST_EXPANDED reports the result
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14260_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast14260/podcast_playlist_140";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // Shuffle comes from the current playlist if any, so a user's shuffle choice carries into
        // the expanded playlist.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast14260_Episode";
        // The seed is placed in the manager's static slot before the EXPAND service start below.
        Podcast14260_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14260_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14260_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14260_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14260_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast14260_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or defers it until the menu exists; the PLAYLIST_EXPANDED and
        // ERROR_EXPANDING handlers stop it.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first call with this activity as its listeners and the current cache
     * service, which may still be null; later calls swap in the new playlist and reattach the
     * cache source. Then the saved scroll position is restored and any pending auto-play runs.
     */
    private void refreshEpisodeList() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14260);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }
        // Scrolls back to the saved row, which saveListPosition stored before a refresh or pause.
        restoreListPosition();

        // Auto-play happens here only if the service is already bound; otherwise
        // onServiceConnected applies the same rule when it connects.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                // Same idle test as in onServiceConnected: a stopped service, or one paused on
                // another playlist, lets auto-play start.
                boolean servicePlaylistIsUsBullSheet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsUsBullSheet)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            } else if(autoPlayOnLoad) {
                boolean servicePlaylistIsUsBullSheet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsUsBullSheet)) {
                    playTrackAt(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    // ==============================================================================
    // ================================ main menu and help ================================
    // ==============================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list options menu, then adjusts the share and refresh items before the base
        // class adds its toolbar items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, share is forced into the action bar with the share icon; when disabled it
        // is removed from the menu.
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; keeping it in refreshMenuItem
        // lets a deferred spinner start now.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            // Clearing refreshMenuItem makes later spinner requests only set the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calling super after populating the menu is necessary here to ensure that the
        // action bar helpers have a chance to handle this event.
        boolean toolBarAdded = super.onCreateOptionsMenu(inflater, menu, true);

        return  toolBarAdded;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service is playing this playlist and it has
        // a current index.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if(menuItem != null) {
            boolean showGotoCurrent = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            menuItem.setVisible(showGotoCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, reusing an existing
            // instance via CLEAR_TOP and passing the playlist through the manager's static slot;
            // otherwise shows no_current_track.
            case R.id.goto_current_track: {
                if(playlist != null && audioService != null) {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if(isOurPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast14260_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast14260_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // The list position is saved first so refreshEpisodeList can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast14260");
                handled = true;
                break;
            // Repeat cases need a playlist; with none they report unhandled and fall to the base
            // class. Menu changes pass no message, so no toast is shown.
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text prefers what the service is playing: the formatted listening_to string
            // plus the current item's URI, separated by a space. Without an active service it uses
            // the playlist's current item; with nothing at all it names the app.
            case R.id.share: {
                String shareText = "";
                if(audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                String songName = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Only the playlist's field changes here; unlike setRepeatMode nothing is sent to the
            // service or stored in preferences, and handled stays false.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if(playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if(playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            }
            // Sends the service its own stop action; with no service the item is still reported
            // handled.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear trackInfoShowing, so the dialog is not
                                // re-shown after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // id 2 is the track info dialog, id 3 the progress spinner while it loads
        if(id == 2) {
            // Only filled while trackInfoShowing is true; a dialog prepared after being closed
            // keeps its old contents.
            if(trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }

                // Each optional section has a heading, a divider line and a text view, all made
                // VISIBLE together when its string is non-empty and GONE together otherwise; the
                // same pattern repeats for album, year, stream statistics and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) { heading.setVisibility(View.VISIBLE); }
                    if(line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) { heading.setVisibility(View.GONE); }
                    if(line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) { heading.setVisibility(View.VISIBLE); }
                    if(line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) { heading.setVisibility(View.GONE); }
                    if(line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) { heading.setVisibility(View.VISIBLE); }
                    if(line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) { heading.setVisibility(View.GONE); }
                    if(line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) { heading.setVisibility(View.VISIBLE); }
                    if(line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) { heading.setVisibility(View.GONE); }
                    if(line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) { heading.setVisibility(View.VISIBLE); }
                    if(line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; this only happens when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) { heading.setVisibility(View.GONE); }
                    if(line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // With no pending item the spinner is removed by a posted runnable instead of starting
            // a fetch.
            final AudioItem audioItem = pendingAudioItem;
            if(audioItem != null) {
                // Live streams fetch metadata with the Downloader unless their URI equals
                // lastBadHtml, in which case basic info is shown at once with an empty result.
                if(audioItem.type.isLiveStream()) {
                    if(isNewBadHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        Downloader.DownloadListener streamListener = new Podcast14260TrackInfoDownloadListener(this, audioItem);
                        Downloader downloader = new Downloader(streamListener);
                        pendingTask = downloader;
                        downloader.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    // Non-stream items read tags from the file, via AssetInfoTask for packaged
                    // assets or RemoteInfoTask for remote URIs.
                    pendingAudioItem = audioItem;
                    TrackInfoTask.Listener infoListener = new Podcast14260TrackInfoLoadedCallback(this, audioItem);
                    if(audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        pendingTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            // Assets live under the playlist's folder. Example: folder "audio"
                            // with URI "ep1.mp3" opens "audio/ep1.mp3"; a null or empty folder
                            // opens the URI as given.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if(audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened, which the
                            // catch below turns into basic info without tags.
                            assetInfoTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clears the fetch state and posts the dialog swap, because this code
                            // is still running inside the preparation of dialog 3.
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Posted so the removal happens after onPrepareDialog returns.
                if(mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so such a
     * live stream shows basic info without a download.
     */
    private boolean isNewBadHtml(String audioUri) {
        return audioUri != null && !audioUri.equals(lastBadHtml);
    }

    /*
     * Scroll the list back to the saved position.
     */
    private void restoreListPosition() {
        // Reads listIndex, defaulting to row 0, from this activity's private preferences, the
        // counterpart of saveListPosition.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int lastPos = preferences.getInt("listIndex", 0);
            if(listLayoutManager != null) {
                listLayoutManager.scrollToPosition(lastPos);
            }
        }
    }

    /**
     * Looks the view up lazily because onStop and other paths can leave the field null.
     */
    private void setCurrentTimeText(String currentPlaybackTime) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(currentPlaybackTime);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (an empty list or a
     * row taller than the screen), together with the playlist's playback state name and current
     * index.
     */
    private void saveListPosition() {
        if(listLayoutManager != null) {
            int firstPosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstPosition == -1) {
                firstPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handle button click events
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();

            if (id == R.id.play) {
                // Play installs this playlist in the service first, then sends the play action for
                // the current index; a null playlist sends index 0.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    Playlist currentPlaylist = playlist;
                    int currentTrack = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast14260");
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev is sent to the service; otherwise
                // only the playlist's selection moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    if(playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    if(playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                }
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: // go to ONE_TRACK mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // go to ALL_TRACKS mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // go to OFF mode
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ==============================================================================
    // ================================ Action handlers ================================
    // ==============================================================================

    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * separate named preferences file, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0 && message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument;
     * dismissing with Back reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public final void onItemClick(final int position) {
        if(position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast14260_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast14260_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * From API 23 writing system settings needs a user-granted special permission, checked with
     * Settings.System.canWrite; older versions return true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on devices without
     * telephony, does not, and setAsRingtone refuses the ringtone type there.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores every playback broadcast while the service is unbound or playing another playlist,
     * so another screen's playback never moves this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingOurPlaylist()) {
                // Ignore events while another playlist is playing.
                return;
            }

            if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                // A state change can alter every row's play indicator, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = Podcast14260.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Moves the bar and time text to the reported position, defaulting to 0 when
                    // the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title text, which also stores them for recreation.
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if(message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Both actions it listens for are received without changing anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update
            } else if("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                // nothing to update
            }
        }
    }

    /**
     * Keeps rows in step with cache changes; only STATUS_CHANGE and LOADED redraw, and only LOADED
     * starts a new cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the status changes for a track, update the row (some rows will be disabled until download complete)
            if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The deleted-file toast appears only when the URI belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast14260.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if(filename != null) {
                    // Reacts only to loads of the two cache files this screen selects in
                    // cacheConnection and onStart; loads for other files are ignored.
                    if(filename.equals("audio_cache.dat") || filename.equals("Podcast14260_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to update
            } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast14260.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playlists produced by the manager service. LOADED and EXPANDED install the new
     * playlist the same way, but only LOADED saves it again and only EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceHasOurPlaylist = true;
                // Computed against the old playlist before it is replaced. Operator precedence
                // reads this as "no service, or a service whose non-null playlist differs", so a
                // bound service with a null playlist still counts as ours.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasOurPlaylist = false;
                }
                // Repeat is reset to OFF, while shuffle is read before the swap and so carries
                // over from the previous playlist.
                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast14260_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setServicePlaylist copies the service's playback state and current track
                    // into the new playlist when both describe the same one, before the list is
                    // rebuilt.
                    setServicePlaylist(playlist);
                    refreshEpisodeList();
                    savePlaylist();
                    if(serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it again
                reloadPlaylist();
            } else if("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace our playlist with the result of the expansion.
                boolean serviceHasOurPlaylist = true;
                // Same precedence as in the LOADED branch: a bound service with a null playlist
                // counts as ours.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasOurPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast14260_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshEpisodeList();
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even if the manager produced no playlist, so the spinner never stays on
                // after an expansion result.
                stopRefreshSpinner();
            } else if("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if("com.mivorio.dev5592.app130677.Podcast14260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // Enum valueOf accepts only the exact constant name; only ERROR_EXPANDING has
                    // an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Null when no sync has been started; startCacheSync replaces it and onStop cancels and clears
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records for every track in the playlist with the files on
     * storage and with what the audio service is playing. It runs on a background thread and works
     * on the playlist, audioService and audioCacheService it finds when it starts; onStop cancels
     * it before releasing them. doInBackground returns true when at least one
     * record changed, and only then is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() { }
        @Override protected final void onCancelled() { }
        @Override protected final Object doInBackground(Object[] params) {
            // Fields are copied into locals once, so the whole pass works on one consistent set of
            // objects even if the activity changes them meanwhile.
            final Playlist playlist = Podcast14260.this.playlist;
            final AudioService audioService = Podcast14260.this.audioService;
            final AudioCacheService audioCacheService = Podcast14260.this.audioCacheService;
            boolean changedItems = false;
            if(playlist != null && audioCacheService != null) {

                // Storage availability and download permission are read once per pass rather than
                // per track.
                boolean canAddSongs = StorageUtils.isExternalStorageAvailable();
                boolean canStream = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean servicePlaylistIsUsBullSheet = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), so no row counts as the current track.
                    AudioItem currentTrackPlaying = servicePlaylistIsUsBullSheet ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked on each row; rows already changed stay changed.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String keyUri = item.uri;
                            boolean isThisCurrentTrack = item.isSameAs(currentTrackPlaying);
                            if (audioCacheService.isTracked(keyUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(keyUri);
                                // unpin items whose cached file is gone
                                if (cacheItem.pinned) {
                                    // A pinned item keeps its pin only when storage is available
                                    // and its file still exists in the cache folder.
                                    boolean canStoreFiles = canAddSongs && isFileCached(cacheItem.fileName);
                                    if (!canStoreFiles) {
                                        audioCacheService.setPinned(keyUri, false);
                                        changedItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canStoreFiles = canAddSongs && isFileCached(cacheItem.fileName);
                                    if (canStoreFiles) {
                                        audioCacheService.setPinned(keyUri, true);
                                    } else {
                                        audioCacheService.setState(keyUri, CacheItem.CacheState.NONE);
                                    }
                                    changedItems = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when StorageUtils.isDownloadAllowed()
                                // allows it, and never for items that cannot be downloaded or are
                                // live streams.
                                if (canStream && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaylistIsUsBullSheet || !isThisCurrentTrack) {
                                        audioCacheService.setState(keyUri, CacheItem.CacheState.STOPPED);
                                        changedItems = true;
                                    }
                                }
                            }

                            // The current track's state comes from the live service, whether or
                            // not the cache tracked it before: STREAMING or PLAYING while playing,
                            // PAUSED while paused, unchanged when stopped.
                            if (servicePlaylistIsUsBullSheet && isThisCurrentTrack) {
                                if(audioService.isPlaying()) {
                                    // currently playing, reset playing state based on whether
                                    // we're streaming or playing a local file
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(keyUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(keyUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedItems = true;
                                } else if(audioService.isPaused()) {
                                    // currently paused
                                    audioCacheService.setState(keyUri, CacheItem.CacheState.PAUSED);
                                    changedItems = true;
                                }
                            }
                        }
                    }
                } else { // audioService is null
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String keyUri = item.uri;
                            if (audioCacheService.isTracked(keyUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(keyUri);
                                // unpin items whose cached file is gone
                                if (cacheItem.pinned) {
                                    boolean canStoreFiles = canAddSongs && isFileCached(cacheItem.fileName);
                                    if (canStoreFiles) {
                                        continue;
                                    } else {
                                        audioCacheService.setPinned(keyUri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canStoreFiles = canAddSongs && isFileCached(cacheItem.fileName);
                                    if (canStoreFiles) {
                                        audioCacheService.setPinned(keyUri, true);
                                    } else {
                                        audioCacheService.setState(keyUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changedItems = true;
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changedItems;

        }

        @Override protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the list, and an unchanged pass does not redraw it.
            if(!isCancelled()) {
                boolean updateList = (Boolean) result;
                if (updateList && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves the name through the cache service's getFilePath and checks the file exists; a null
     * service or a null or empty name returns false without touching storage.
     */
    private boolean isFileCached(String path) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void startCacheSync() {
        // Each call cancels the previous sync and starts a fresh one, kept in cacheSyncTask for
        // onStop to cancel. AsyncTask.execute runs tasks on the shared serial executor, so
        // overlapping calls queue one after another instead of running together.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if(cacheSyncTask != null) {
            // The task ignores its parameters; an empty Void array just satisfies execute.
            cacheSyncTask.execute(new Void[0]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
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
     * Every load or expansion therefore starts with repeat OFF; the REPEAT_MODE value stored by
     * setRepeatMode is not consulted here.
     */
    private Playlist.RepeatMode getRepeatDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The message is kept in statusText so onSaveInstanceState can restore it; the view is looked
     * up lazily.
     */
    private void showStatusText(final String message) {
        statusText = message;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The index is set before the adapter lookup so the row highlight moves; the item comes from
     * the adapter, so without an adapter or service the index changes but nothing plays.
     */
    private void playTrackAt(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            // apply the saved progress of the selected item as the seek position
            if(audioCacheService != null) {
                // Resumes from the cache's saved progress for this URI. Example: a stored 30000 is
                // sent as SEEK_TO 30000; a negative value sends no seek extra.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Forces the next status update to look the title view up again.
            trackTitleView = null;
            // When playback is not bound yet, the same play intent is used to bind, so the
            // connection callback later links this screen to the playing service.
            if(!playbackBound) {
                playbackBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * With a menu item present the action view is expanded and the flag cleared; without one the
     * flag is set so onCreateOptionsMenu starts the spinner once the item is inflated.
     */
    private void startRefreshSpinner() {
        boolean doneTracking = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doneTracking = false;
        }
        refreshSpinnerActive = doneTracking;
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The notification id doubles as the request code, keeping pending intents for different
     * notifications apart; flags 0 reuses an existing matching PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int currentTrackIndex, String currentTrackTitle, int notificationId) {
        return PendingIntent.getService(context, notificationId,  buildPlayIntent(context, playlist, currentTrackIndex, currentTrackTitle), 0);
    }

    /**
     * Builds an AudioService PLAY intent with the track index, player type 2, playlist id, the
     * manager's action prefix and, when non-empty, the title. A nested PendingIntent for the
     * manager's LOAD of Podcast14260_playlist.json lets the service reload the saved playlist
     * itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int currentTrackIndex, String currentTrackTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast14260_PlaylistManager.getActionPrefix());
        if(currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", currentTrackTitle);
        }
        Intent loadPlaylistIntent = Podcast14260_PlaylistManager.createLoadIntent(context, "Podcast14260_playlist.json");
        // A fresh request code from RequestCodes.next keeps each load PendingIntent distinct,
        // since PendingIntent matching ignores extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // Show the name of the song item as a line at the top of the context menu
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null) {
                // Download items apply only to remote, non-local items whose file is not already
                // in the cache.
                boolean showDownload = item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri);
                if(showDownload) {
                    if(downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing; download-and-play is also withheld while it
                        // streams.
                        boolean isReadyToDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                        if (isReadyToDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    boolean isReadyToStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if(isReadyToStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The row counts as live only when the service plays this playlist and this
                    // row is its current index.
                    boolean inPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if(inPlaylist && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if(inPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears for the live row once its position is past 0, and for
                        // other rows when the cache holds saved progress above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if(audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    boolean inPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Uses the playlist's copied playback state, which setServicePlaylist takes
                    // from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered on any row except the current row while it is playing.
                    if(!inPlaylist || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if(inPlaylist) {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if(audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache holds the downloaded file.
                    if(item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();

        Playlist currentPlaylist = playlist;
        // Group 6 stores the item and shows dialog 3, whose preparation starts the info fetch.
        if(menuGroup == 6) {
            if(currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if(audioItem != null) {
                    // Fetch and show the track info
                    pendingAudioItem = audioItem;

                    showDialog(3);
                }
            }
            return true;
        }

        boolean trackPlay = false;
        switch (menuGroup) {
            case 1:
                // Groups 1, 2 and 3 become requests 1, 2 and 3, which handleRingtonePermission
                // maps to ringtone, notification sound and alarm sound; without the write-settings
                // permission the user is sent to grant it first.
                if(ringtonePermissionAsked) {
                    if(canWriteSettings()) {
                        handleRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(alarmPermissionAsked) {
                    if(canWriteSettings()) {
                        handleRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(notificationPermissionAsked) {
                    if(canWriteSettings()) {
                        handleRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share track
                if(contextShareEnabled) {
                    String toast = null;
                    Intent intent = null;
                    if(currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String songName = buildTrackLabel(audioItem);
                            songName = songName.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : songName;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, songName);
                        } else {
                            toast = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toast = getString(R.string.error_no_playlist);
                    }
                    if(intent != null) {
                        startActivity(intent);
                    } else if(toast != null) {
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Builds a play PendingIntent for this row with a fresh request code and starts the
            // download with autoplay, directly on the bound service or through a DOWNLOAD intent
            // carrying the same extras when it is not bound.
            case 11: // Download and Play
                if(currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if(autoPlayIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheServiceIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Live streams and non-remote items are skipped; otherwise the download starts through
            // the bound service or a DOWNLOAD intent with autoplay off.
            case 12: // Download
                if(currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel Download
                if(currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream (14) and play (15) share playTrackAt; the cache service decides whether the
            // file plays locally or streams.
            case 14: // Play (stream)
            case 15:
                playTrackAt(position);
                trackPlay = true;
                break;
            // Pause and stop act only when this row is the service's current track in this
            // playlist; a stale menu on another row does nothing.
            case 16: // Pause
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // For the current track the service seeks to 0 and the saved progress is zeroed; for
            // other rows only the saved progress is cleared. Rows are redrawn when either happens.
            case 18: // Rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean hasChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        hasChanged = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        hasChanged = true;
                    }

                    if(hasChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound service, or through a DELETE intent when unbound; the
            // DELETED broadcast then shows the toast.
            case 19: // Delete cached file
                if(currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Analytics records a play only for download-and-play and the two play actions.
        if(trackPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast14260");
        }

        return true;
    }

    /**
     * Stores the pending action before asking; OK opens the system write-settings screen for this
     * package with request code 50, while Cancel or Back clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a playlist to the service while keeping its place. A service holding a different
     * playlist is left untouched. Otherwise the service's index is kept if it points at the
     * service's current item; if not, that item is looked up in the new playlist by item and then
     * by URI. Example: the service's index is 3 but its current item sits at index 5 in the new
     * list, so index 5 is selected.
     */
    private void setServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    // See if the current playlist is using the same selected track
                    if (selectedTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem currentSong = audioService.getCurrentItem();
                        if (currentSong != null) {
                            selectedTrack = playlist.indexOf(currentSong);
                            if (selectedTrack == -1) {
                                selectedTrack = playlist.indexOfUri(currentSong.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index outside the playlist leaves its current index untouched.
                    if (playlist.isValidIndex(selectedTrack)) {
                        playlist.setCurrentIndex(selectedTrack);
                    }
                }
                // Copies the service's playback state so context menus built from the playlist see
                // it.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service had no playlist or shares this one, so the service
            // always ends up holding the new instance with player type 2.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a tone. Without it, a rationale dialog or a
     * direct request follows, using the action code 1 to 3 as the request code so
     * onRequestPermissionsResult knows the tone type; with it, the tone is set at once and the
     * pending values are cleared.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is read when OK is tapped, so it must still
                                // hold the action code stored above.
                                ActivityCompat.requestPermissions(Podcast14260.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone is not set on a device without telephony;
     * only then does SetRingtoneService get the item, folder and tone type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws for any other value; the callers
     * here pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int ringtoneTypeLabelRes;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeLabelRes);
    }

    /**
     * Builds the shared text. Example: title "Ep 5", artist "Host", no album, a parsed date gives
     * "Ep 5 (Host, formatted date) " followed by the URI, wrapped in listening_to. Without a title
     * the URI alone is used; a null item leaves an empty label.
     */
    private String buildTrackLabel(AudioItem currentTrack) {
        String trackTitle = "";
        if(currentTrack != null) {
            String songName = currentTrack.title;
            if (songName != null && songName.length() > 0) {
                String artistName = currentTrack.artist;
                String albumName = currentTrack.album;
                String yearString = currentTrack.date;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                boolean hasTrackInfo = hasArtist || hasAlbum || hasYear;
                if (hasTrackInfo) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(songName);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artistName);
                        if (hasAlbum) {
                            sb.append(", ").append(albumName);
                        }
                        if (hasYear) {
                            // Dates are parsed by DateParser and formatted with abbreviated month
                            // and day names in the device's locale.
                            Date date = DateParser.parse(yearString);
                            sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasAlbum) {
                        sb.append(albumName);
                        if (hasYear) {
                            Date date = DateParser.parse(yearString);
                            sb.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(yearString);
                        sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }

                    sb.append(")");
                    songName = sb.toString();
                }
                // A space separates the label from the URI that follows.
                if(songName.length() > 0) {
                    songName = songName + " ";
                }
                songName = songName + currentTrack.uri;

                trackTitle = songName;
            } else {
                String title = currentTrack.uri;
                if(title != null && title.length() > 0) {
                    trackTitle = currentTrack.uri;
                }
            }
        }
        // Every path returns the listening_to text, even when the label is empty.
        return getString(R.string.listening_to, trackTitle);
    }
}
