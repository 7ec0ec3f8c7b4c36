/*
 * Shows a podcast playlist in a RecyclerView and controls playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when those arrays are expandable, loaded or expanded by
 * Podcast689_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns back into the activity's playlist. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so service references are only
 * dependable between those two calls. Row context menus encode each action as a menu group id and
 * the row index as the item id, and onContextItemSelected dispatches on that pair. A CacheSyncTask
 * reconciles cache entries with files on disk and with the player's state.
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

/**
 * Implements the item and context listeners of both the list and its adapter, so taps and long
 * presses on rows arrive back here as a row index.
 */
public class Podcast689 extends MivorioActivity
    implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Static, so every instance shares it; onCreateItemContextMenu reads it to decide whether the
     * download and download-and-play entries are added for a remote track.
     */
    private static boolean downloadMenuAllowed = true;

    /**
     * Shared helper that isParentReachable asks whether a parent screen can be navigated to for
     * the given theme key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Kept in a field as well as shown so onSaveInstanceState can store it under "StatusText" and
     * onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Filled in playbackConnection.onServiceConnected and cleared in onDestroy; it is null until
     * the bind completes, which is why nearly every use first checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only when the connection reports in, while cacheBindRequested is set
     * the moment bindService is called; onStart checks both so a pending bind is not repeated, and
     * onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Reference to the bound cache service, taken from the binder on connect and set to null in
     * onStop after unbinding; code that may run without it falls back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each receiver field doubles as a registration flag: non-null means it is registered with
     * localBroadcastManager, and onStop unregisters it and nulls the field so onStart can register
     * a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate; all four receivers are registered on this local manager, so they
     * only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by a new task each time a service connects or a cache file finishes loading; onStop
     * cancels the latest one so its loop stops and onPostExecute skips the redraw.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * These track info fields back dialog 2; they are written by showTrackInfo, stored in the
     * bundle by onSaveInstanceState and read back in onCreate, so the dialog shows the same text
     * and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up; non-null means a lookup is under way.
     * onPrepareDialog(3) reads it to start the lookup, and it is saved as "GettingTrackInfo" so
     * onCreate can tell an interrupted lookup apart.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * isNewHtml compares an item's uri against this value; for a live stream a match skips the
     * download and shows an empty result instead. Declared volatile so a write from any thread is
     * visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Podcast689_PlaylistManager must
     * expand; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupList and playbackConnection start track 0 once both the playlist and the
     * service are present and the player is idle; both paths set it back to false after trying.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over retained state for a configuration change and reset to
     * false in onPause.
     */
    private boolean configChanging;

    /**
     * The list and its vertical layout manager are created in onCreate; saveScrollPosition and
     * restoreScrollPosition work through the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves the previous
     * value in place.
     */
    private int toolbarSwatch;
    /**
     * -1 marks that no colour has been read yet; onCreate replaces it with the accent colour, and
     * the share texts pass it to AppUtils.getAppName.
     */
    int appColor = -1;

    /**
     * The refresh action view, present only while the options menu keeps the refresh item;
     * startRefreshProgress and stopRefreshProgress expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the progress once the refresh item is available; it is also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;

    /**
     * The menu group and row index of a ringtone, notification or alarm request waiting on a
     * permission; -1 in either means nothing is pending, and every exit of the permission flow
     * sets both back to -1.
     */
    private int pendingRequestGroup = -1;
    private int pendingItemIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode; STREAM is only the value
     * before the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog is meant to be open; its OK button and cancel set it false,
     * and it is saved so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * One Toast reused for shuffle and repeat messages, so rapid taps replace the shown text
     * rather than queueing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * The list the screen shows; it can be replaced by the manager's copy after load or expand, or
     * by the service's own instance when that holds the same list.
     */
    private Playlist playlist;

    private CacheStatusSource cacheSource;
    private int cacheFlags = -536870913;
    private int playerFlags = -536870913;

    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested is set before
     * bindService so onStart and playTrack do not bind twice; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Views found lazily: timeCurrentView by setCurrentTimeText; onStop nulls seekBar so it is not
     * kept past the stop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Gate the ringtone, notification and alarm context actions (groups 1, 2 and 3); each handler
     * does nothing while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled gates both adding the share entry (group 4) to a row menu and handling it;
     * shareMenuShown decides whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private TextView titleView;
    /**
     * Flipped on each blinkTimer tick so the time view alternates between visible and invisible.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so posted runnables run on the activity's main thread;
     * showTrackInfo and onPrepareDialog use it to change dialogs outside the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; -1 remains when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means no request. It is
     * used once by setupList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Title reported to analytics, the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast689_activity_title);
    }

    /**
     * Fixed type label reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Names of classes treated as parents of this screen, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks this as a list screen rather than a detail screen for the base activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared themeHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Asks the base activity to set up a toolbar, which onCreate then titles.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the list, restores dialog and refresh state from the bundle, and then takes one of
     * three paths: ask the manager to load the saved playlist, build the playlist at once from
     * resources, or leave a load or expand already in progress to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any receiver registration in onStart, which uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast689_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Skips the lookup when appColor already holds a colour, so a value set elsewhere before
        // onCreate is kept.
        if (appColor == -1) {
            appColor = AppUtils.getAccentColor(this);
        }
        // Records whether the saved state held a lookup that was cut off; that changes the
        // playlist's maximum age below.
        boolean restoredStartedGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoredStartedGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restores a progress request that was pending when the old instance was saved;
            // onCreateOptionsMenu replays it once the refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        // Read only on a fresh launch; after recreation the bundle is non-null, so an auto-play
        // request is not replayed on every rotation.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Reset on each creation, so only code running after this line can request playing the
        // first track.
        autoPlayFirst = false;
        // The manager reports whether a load or expand is already running; if so, a second request
        // is not started and the result comes through PlaylistManagerReceiver.
        if (!Podcast689_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast689_track_types,
                R.array.Podcast689_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age handed to the load request is one day, 24 × 60 × 60 × 1000 =
                // 86400000 ms, but 0 when a lookup was interrupted or the info dialog is open, so
                // those cases request a zero age instead.
                long oneDayInMs = restoredStartedGettingTrackInfo ? 0L : 86400000L;
                if (showingTrackInfo) {
                    oneDayInMs = 0L;
                }
                loadPlaylist(oneDayInMs);
            } else {
                // Non-expandable resources are turned into a playlist synchronously here, with no
                // round trip through the manager, and the list is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast689/podcast_playlist_106";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast689_track_files,
                    R.array.Podcast689_track_titles, R.array.Podcast689_track_descriptions,
                    R.array.Podcast689_track_types);
                // The same name, source, repeat mode and detail class are used by expandPlaylist,
                // so both paths describe the playlist alike.
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast689_Episode";
                // setupList runs before the services bind, so at this point it only creates the
                // adapter and restores the scroll position.
                playlist = resourceExpander.build();
                setupList();
            }
        } else {
            // With a load already under way, the saved flags are kept after recreation; only a
            // fresh launch recomputes whether the resources are expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast689_track_types,
                    R.array.Podcast689_track_files);
                needRefreshAction = playlistExpandable;
            }
            // When an expand is running, show progress now; if the menu is not built yet, the
            // request is parked in refreshInProgress.
            if (Podcast689_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a banner ad into the content ad container; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // getSystemService can return null in theory, but the display is the part checked here
        // before reading its rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping the
     * playlist into the existing adapter afterwards, then handles a pending auto-play once both
     * the playlist and the service exist.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter may be built while audioCacheService is still null; cacheConnection hands it
        // the cache service when that connects.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, audioCacheService, R.layout.podcast_list_row_podcast689));
        } else {
            // Reusing the adapter keeps the list's state when the playlist object is replaced
            // after a load or expand.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }
        // Scroll is restored after the adapter receives its data, so the saved row index has rows
        // to point at.
        restoreScrollPosition();

        // Auto-play needs both the playlist and the bound service; otherwise onServiceConnected
        // performs the same step when the service arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only an idle player is taken over: stopped, or paused on a different playlist. A
                // player paused on this same list is left alone so its position is not lost.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up whether or not it played, so a later setupList call does
                // not start the track again.
                autoPlayTrack = -1;
            } else {
                // Leaves autoPlayFirst untouched when no first-track play was requested.
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Picks the shuffle mode to keep: the current playlist's mode first, then the service's mode,
     * and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads the row index stored under "listIndex" in this activity's private preferences; with
     * nothing stored it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The default of 0 keeps a first launch at the top of the list.
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index, so
     * restoreScrollPosition can return to the same spot.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION is -1 when no row is fully visible, for example while one
            // tall row fills the screen; that case is stored as 0.
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        // Stored as the enum's name, so reading it back means looking the name up
                        // in the same enum.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning, so the values are on disk
                    // before onPause finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds "podcast_event" by lowercasing "Podcast" and appending "_event".
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Podcast".toLowerCase()).append("_event");
        return builder.toString();
    }

    /**
     * Asks Podcast689_PlaylistManager to expand the resource arrays into a full playlist and save
     * it to Podcast689_playlist.json; the reply arrives as a PLAYLIST_EXPANDED or ERROR broadcast
     * that PlaylistManagerReceiver handles, and either one stops the progress started here.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast689_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast689/podcast_playlist_106";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast689_Episode";
        // The template playlist travels through the manager's static current-playlist slot, not
        // through the intent, so it must be set before the service is started.
        Podcast689_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids are sent; the manager reads the files, titles, descriptions and types
        // arrays itself.
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast689_track_files);
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast689_track_titles);
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast689_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast689_track_types);
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast689_playlist.json");
        // With this flag set, expanding also writes the playlist file, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        // Progress shows until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write
     * Podcast689_playlist.json.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.action.SAVE", null, this,
            Podcast689_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast689_playlist.json");
        // The playlist is placed in the manager's slot before the save request is sent, so the
        // save request finds it there.
        Podcast689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Asks the manager to read Podcast689_playlist.json, passing how old the saved file may be;
     * PlaylistManagerReceiver gets PLAYLIST_LOADED with the result or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent msgIntent = new Intent("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.action.LOAD", null, this,
            Podcast689_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast689_playlist.json");
        // onCreate passes 86400000 or 0 and onRestart passes DateUtils.DAY_IN_MILLIS, the same
        // one-day value.
        msgIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(msgIntent);
    }

    /**
     * Receives the result of a track info lookup, clears the lookup state, and posts the dialog
     * change: the progress dialog is removed and the info dialog is shown with text built from the
     * item and the result.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared at once so a cancel of the progress dialog arriving now has no task left to
        // cancel, and onSaveInstanceState no longer saves a lookup as in progress.
        currentTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            // The UI work runs through the handler, so it executes on the activity's main thread
            // after the current call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfo = "";
                    // A null result or DownloadResult.empty() gives a title-only dialog with no
                    // stream statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        String LF = System.getProperty("line.separator");
                        // The song title is appended after a blank line only when it is non-empty;
                        // for item title "Morning Show" and song "Track A" the title reads
                        // "Morning Show", a blank line, then "Track A".
                        trackInfoTitle = result.getSongTitle().length() > 0
                            ? item.title + LF + LF + result.getSongTitle() : item.title;
                        // Builds five lines of stream statistics: online or offline (online when
                        // status is non-zero), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + LF + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + LF + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + LF + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + LF + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are reset to empty so values from a previously shown
                    // track do not reappear; onPrepareDialog hides groups whose text is empty.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result starts the description at the top instead of at the last
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates dialog 2 on first use and calls onPrepareDialog every
                    // time, which copies these fields into the views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Updates both the saved status text and the title view, looking the view up only when it is
     * not already cached.
     */
    private void setStatusText(String text) {
        statusText = text;
        // playTrack and onStop set titleView to null, so the next call looks the view up again in
        // the current layout.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Finds the time view lazily and caches it; the progress updater and the position broadcast
     * both write through here.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts playing a row through the service: moves the playlist's current index, hands the
     * playlist to the service, sends a play intent with the index and any saved position, and
     * binds if not bound yet. With no service or no adapter item, only the index moves.
     */
    private void playTrack(int matchIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(matchIndex);
        }
        // The item comes from the adapter, so this expects the list to be set up; getItem decides
        // what an out-of-range index returns.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = null;
        if (adapter != null) {
            playlistItem = adapter.getItem(matchIndex);
        }
        if (playlistItem != null && audioService != null) {
            // The service is given this playlist object before the play request, so the track
            // index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            // Every play path in this class sets the same player type value 2, including the
            // intents built by buildPlayIntent and onStart.
            audioService.playerType = 2;

            // Marks the service active before the play request is sent.
            audioService.setActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", matchIndex);
            // Without a bound cache service no resume position is looked up, and playback starts
            // wherever the service begins by default.
            if (audioCacheService != null) {
                String fileName = playlistItem.uri;
                int savedProgress = audioCacheService.getProgress(fileName);
                // A non-negative stored progress is sent as the seek target, so a stored 90000
                // becomes SEEK_TO 90000; a negative value sends no seek.
                if (savedProgress >= 0) {
                    startIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", savedProgress);
                }
            }
            startService(startIntent);
            // Forces setStatusText to look up the title view again on its next call.
            titleView = null;
            // The bind uses the same intent as the start; serviceBindRequested is set first so
            // onStart does not start a second bind while this one is pending.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Remembers the pending action, then asks the user to allow system settings writes; OK opens
     * the platform's write-settings screen, and onActivityResult with request code 50 continues
     * into the storage permission step.
     */
    private void requestWriteSettingsPermission(int menuGroup, int matchIndex) {
        pendingRequestGroup = menuGroup;
        pendingItemIndex = matchIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The settings screen is opened for this package's own uri so the user
                            // lands on its entry.
                            Intent changeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            changeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                            startActivityForResult(changeSettingsIntent, 50);
                            return;
                        // Cancel and any other button clear the pending action, so a later result
                        // cannot replay it.
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestGroup = -1;
                            pendingItemIndex = -1;
                            return;
                        default:
                            pendingRequestGroup = -1;
                            pendingItemIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                // Dismissing the dialog without a button clears the pending action in the same
                // way.
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestGroup = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Ensures storage write permission, then sets the chosen track as ringtone, notification or
     * alarm sound. When permission is missing it either explains first or asks directly, using the
     * menu group (1, 2 or 3) as the request code so onRequestPermissionsResult can map the answer
     * back to a sound type.
     */
    private void requestStoragePermission(final int menuGroup, final int matchIndex) {
        pendingRequestGroup = menuGroup;
        pendingItemIndex = matchIndex;
        // Only the missing-permission case returns early; with permission already granted the
        // action runs straight away below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports true here after the user has refused once, so the explanation
            // dialog is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRequestGroup, which was
                                    // set from menuGroup at the top of this method.
                                    ActivityCompat.requestPermissions(Podcast689.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestGroup);
                                    return;
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestGroup = -1;
                                    pendingItemIndex = -1;
                                    return;
                                default:
                                    pendingRequestGroup = -1;
                                    pendingItemIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestGroup = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // First request, or a refusal the platform says needs no explanation: ask directly
                // with the group as request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuGroup);
            }
            // The action continues in onRequestPermissionsResult, so the pending fields stay set
            // here.
            return;
        }
        // Groups map to sound types: 1 ringtone, 2 notification, 3 alarm; any other group does
        // nothing and only clears the pending fields.
        switch (menuGroup) {
            case 1:
                setAsRingtone(matchIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(matchIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(matchIndex, RingtoneManager.TYPE_ALARM);
        }
        // Cleared after the action so a later permission result cannot repeat it.
        pendingRequestGroup = -1;
        pendingItemIndex = -1;
    }

    /**
     * From API 23 (M) writing system settings must be checked at runtime through
     * Settings.System.canWrite; on older releases this returns true without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel gets
     * its own listener because it reports no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Maps one of the three RingtoneManager type constants to a display string for error messages;
     * any other value throws IllegalArgumentException, and every caller here passes one of those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Checks in order external storage, playlist, a valid index and a non-null item before handing
     * the work to SetRingtoneService; each failed check shows its own toast and stops.
     */
    private void setAsRingtone(int matchIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(matchIndex)) {
                    item = playlist.getItem(matchIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file, so it is refused with a message naming the
                    // requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone needs a phone radio; notification and alarm sounds
                    // continue on devices without one.
                    if (!hasMobileNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the type; its
                    // outcome comes back as a local broadcast that SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);

                    // The folder is passed so the service can locate items stored under the
                    // playlist's folder.
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // When external storage is not mounted read-write, the message names the sound type
            // that could not be set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Treats a device as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a
     * null manager counts as having one, so the ringtone is then allowed.
     */
    private boolean hasMobileNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example, a tablet without a radio reports PHONE_TYPE_NONE and gets false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state, so storage mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Continues the write-settings flow when the system settings screen returns with request code
     * 50; the permission is checked again because the screen's result code does not report the
     * choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission.
        if (requestCode == 50) {
            // With permission granted and an action pending, the flow moves on to the storage
            // permission step with the stored group and index.
            if (canWriteSettings()) {
                if (pendingRequestGroup != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestGroup, pendingItemIndex);
                }
            } else {
                pendingRequestGroup = -1;
                pendingItemIndex = -1;
            }
        }
        // Other request codes go to the base activity unchanged; code 50 is passed on as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the storage permission answer; the request code is the menu group, so codes 1, 2 and
     * 3 map to ringtone, notification and alarm, and the row index comes from pendingItemIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        int matchIndex;
        switch (requestCode) {
            case 1:
                // An empty results array, as when the request was interrupted, or a denial does
                // nothing.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    matchIndex = pendingItemIndex;
                    setAsRingtone(matchIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    matchIndex = pendingItemIndex;
                    setAsRingtone(matchIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    matchIndex = pendingItemIndex;
                    setAsRingtone(matchIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, perms, results);
        }

        // The pending action is cleared after every answer, including denials and unknown codes.
        pendingRequestGroup = -1;
        pendingItemIndex = -1;
    }

    /**
     * Creates the two managed dialogs: 3 is an indeterminate progress dialog shown during a
     * lookup, and 2 is the track info dialog. Managed dialogs are created once and then kept, so
     * the per-show work lives in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Cancelling the progress dialog cancels the lookup task and drops the dialog so the
            // next lookup gets a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active lookup is cancelled; when showTrackInfo has already
                        // cleared the task, cancel changes nothing.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            // Dismissing the info dialog by OK or cancel sets showingTrackInfo false, so a
            // recreated activity does not reopen it.
            case 2:
                // Inflated without a parent because the dialog owns the view; the field keeps it
                // reachable for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The OK button only clears the flag; the dialog closes itself after the
                        // click.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Back or touching outside clears the flag the same way as OK.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        }
        // Ids other than 2 and 3 go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Runs every time a managed dialog is shown: for 2 it fills the info views from the track info
     * fields, and for 3 it starts the lookup for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is only filled while showingTrackInfo is true and its view exists; otherwise
        // the views keep their last contents.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Each lookup also checks the view for null, so a layout without one of these ids
                // skips that part instead of failing.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // Group track artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each group (artist, album, year, statistics, description) is shown only when its
                // text is non-empty; otherwise its heading, divider and text are all set to GONE
                // so no empty section takes space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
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

                // Group track album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Group track year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Group Shoutcast info.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Group track description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // since the description is the text long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out its text;
                            // scrolling earlier would have no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts one of three lookups for the pending item: a download of stream statistics
            // for live streams, a remote metadata task for remote files, or an asset metadata task
            // for bundled files.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                // Live streams fetch statistics from the item's uri, unless isNewHtml says this
                // uri matches lastBadHtml, in which case an empty result is shown at once.
                if (item.type.isLiveStream()) {
                    // The Downloader is kept in currentTask so the progress dialog's cancel and
                    // onDestroy can cancel it.
                    if (isNewHtml(item.uri)) {
                        pendingAudioItem = item;
                        Downloader downloader = new Downloader(new Podcast689TrackInfoDownloadListener(this, item));
                        currentTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }
                    // Shows the dialog with the title and description only, skipping the download.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingAudioItem = item;
                // Remote and asset lookups share the same callback, which receives the item along
                // with the loaded details.
                TrackInfoTask.Listener ttiListener = new Podcast689TrackInfoLoadedCallback(this, item);
                // Items not bundled as assets are looked up from their uri.
                if (!item.isAsset()) {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(ttiListener);
                    currentTask = remoteTask;
                    remoteTask.execute(item.uri);
                    return;
                }

                // Bundled items are read from the APK's assets through a file descriptor.
                AssetInfoTask assetTask = new AssetInfoTask(ttiListener);
                currentTask = assetTask;
                try {
                    String fileName = item.uri;

                    // A non-empty playlist folder is put before the file name; folder "tracks" and
                    // uri "ep1.mp3" open "tracks/ep1.mp3".
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        fileName = folder + "/" + fileName;
                    }

                    // openFd throws IOException when the asset is missing or cannot be opened as a
                    // descriptor, which leads to the cleanup below.
                    assetTask.execute(getAssets().openFd(fileName));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The lookup state is cleared and the progress dialog removed via the handler, so
                // it is not removed from inside its own preparation.
                currentTask = null;
                pendingAudioItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // No item to look up, so just dismiss the dialog.
            if (handler != null) {
                // With no pending item, the progress dialog is removed on the next main-thread
                // turn rather than during this preparation call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this same playlist and it has a
     * current index; supportInvalidateOptionsMenu after the service connects makes this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enableGoto = false;
            // Before the service binds, the item stays hidden.
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaying && currentTrack != -1) {
                    enableGoto = true;
                }
            }
            // The item is hidden rather than removed, so it can reappear on the next preparation.
            gotoCurrentTrackItem.setVisible(enableGoto);
        }

        // The superclass still prepares its own items.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, then pins or removes the share item and keeps or removes the refresh
     * item; a progress request parked before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shareMenuShown is false the share item is removed entirely rather than left in the
        // overflow.
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshMenuItem so progress can be shown on it later;
        // without needRefreshAction both the item and the reference are dropped.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A request parked by startRefreshProgress while the menu did not exist is honoured
            // now that the item exists.
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the already-inflated menu to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the list menu; matched stays true for handled items, and false passes the item on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that change state but want the superclass to see them too set matched to false.
        boolean matched = true;
        Intent messageIntent;
        switch (item.getItemId()) {
            // Opens the episode screen on the track playing from this playlist; with no such
            // track, a toast says there is none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean currentTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (currentTracks && trackIndex != -1) {
                        // CLEAR_TOP reuses an episode screen already on the back stack instead of
                        // stacking another.
                        Intent intent = new Intent(this, Podcast689_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // The episode screen reads its playlist from the manager's static slot, so
                        // it is filled before the launch.
                        Podcast689_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first so the list can return to it after the expanded
            // playlist replaces the current one.
            case R.id.refresh:
                // Also stores the playback state and current index with the scroll position.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // Reports the refresh to analytics with fixed category, action and label strings.
                Analytics.trackEvent("Podcast", "Refresh", "Podcast689");
                break;
            case R.id.preferences:
                messageIntent = new Intent(this, PodcastPreferences.class);
                startActivity(messageIntent);
                break;
            // Builds the share text: while the service is active, its now-playing text followed by
            // the current item's uri; otherwise a description of the playlist's current item; and
            // when both are empty, "listening to" with the app's name.
            case R.id.share: {
                String sendMessage = "";
                // The service's now-playing text is skipped when it equals the no_track string, so
                // "no track" is never shared as a title.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        sendMessage = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sendMessage.length() > 0) {
                            sendMessage = sendMessage + " ";
                        }
                        sendMessage = sendMessage + currentItem.uri;
                    }
                } else {
                    // Without an active service, the playlist's own current index picks the item;
                    // -1 means none is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        sendMessage = describeAudioItem(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to "listening to" with the app name.
                String message = sendMessage.length() == 0 ? getString(R.string.listening_to,
                    AppUtils.getAppName(this, appColor)) :
                    sendMessage;
                messageIntent = new Intent(Intent.ACTION_SEND);
                messageIntent.setType("text/plain");
                messageIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(messageIntent);
                break;
            }
            // The three repeat items need a playlist; without one, matched becomes false and the
            // superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    matched = false;
                }
                break;
            // The shuffle items set the playlist's mode and still leave matched false, so the
            // superclass also receives the selection.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                matched = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                matched = false;
                break;
            }
            // Sends the stop action to the service through startService; with no bound service
            // nothing happens.
            case R.id.stop:
                if (audioService != null) {
                    messageIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                break;
            default:
                matched = false;
                break;
        }
        // Returns true without asking the superclass when this method handled the item.
        return matched || super.onOptionsItemSelected(item);
    }

    /**
     * Describes an item as "listening to" followed by the title, an optional bracket of album,
     * artist and formatted date, and the uri. For title "Ep 1", album "Show", artist "Host", no
     * date and uri "ep1.mp3" the described part is "Ep 1 (Show, Host) ep1.mp3"; with no title it
     * is just the uri.
     */
    private String describeAudioItem(AudioItem audioItem) {
        String describe = "";
        if (audioItem != null) {
            describe = audioItem.title;
            // Without a title the uri alone is used; when the uri is empty too, the described part
            // is empty.
            if (describe == null || describe.length() <= 0) {
                describe = audioItem.uri;
                if (describe != null && describe.length() > 0) {
                    describe = audioItem.uri;
                } else {
                    describe = "";
                }
            } else {
                // The bracket parts are separated by ", " and only parts with text are included;
                // album comes first, then artist, then date.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // When all three extras are empty, no bracket is added and the title stands alone
                // before the uri.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder text = new StringBuilder();
                    text.append(describe).append(" (");
                    if (hasAlbum) {
                        text.append(album);
                        if (hasArtist) {
                            text.append(", ");
                            text.append(artist);
                        }
                        if (hasYear) {
                            text.append(", ");
                            // The date string is parsed with DateParser and shown with an
                            // abbreviated month and the date, following the device's locale.
                            Date releaseDate = DateParser.parse(year);
                            text.append(DateUtils.formatDateTime(this, releaseDate.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasArtist) {
                        text.append(artist);
                        if (hasYear) {
                            text.append(", ");
                            Date releaseDate = DateParser.parse(year);
                            text.append(DateUtils.formatDateTime(this, releaseDate.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else {
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(year);
                            text.append(DateUtils.formatDateTime(this, releaseDate.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    text.append(")");
                    describe = text.toString();
                }
                // A space separates the title part from the uri.
                if (describe.length() > 0) {
                    describe = describe + " ";
                }
                describe = describe + audioItem.uri;
            }
        }

        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, describe);
    }

    /**
     * Shows refresh progress by expanding the refresh action view; when the menu item does not
     * exist yet, refreshInProgress remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the progress view when present and always clears the parked request, so a later
     * menu creation does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under "REPEAT_MODE"
     * in a shared preferences file, and shows the message in the reused toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The preferences file is named by its string here, so any code reading REPEAT_MODE must
        // use the same file name.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The menu items pass null and show no toast; the repeat indicator passes a message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; each player command is
     * sent to the service as an intent through startService.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play restarts from the playlist's current index, or from 0 when there is no
            // playlist, and hands this playlist to the service first.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex may be -1 when no track is selected; the value is sent as
                    // is.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast689");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous is asked of the player; otherwise
                // only the playlist's own index moves and the rows are redrawn to show the new
                // selection.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE based on the effective order from
                // getPlaylistOrder and names the new state in the reused toast.
                String message;
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode is treated as OFF, so the first tap turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, applying
                // the new mode and showing its message.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu: the menu group id encodes the action and the item id carries
     * the row index, which onContextItemSelected reads back. Which entries appear depends on
     * whether the track is a remote, non-live file not yet downloaded, and on the cache and player
     * states.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int matchIndex) {
        // Rows outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(matchIndex)) {
            AudioItem audioItem = playlist.getItem(matchIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service no file or playback entries are added; only share can
            // appear.
            if (audioCacheService != null) {
                // setup file options
                if ((audioItem != null && audioItem.isRemote()) &&
                    !audioItem.isLiveStream() &&
                    !audioCacheService.isDownloaded(audioItem.uri)) {
                    // Download entries depend on the cache state of the uri; download-and-play
                    // (group 11) and download (group 12) are offered only when no download is
                    // queued, running, finished or playing.
                    if (downloadMenuAllowed) {
                        String filePath = audioItem.uri;
                        CacheItem.CacheState downloadState = CacheItem.CacheState.NONE; // Default.
                        boolean onList = audioCacheService != null;
                        if (onList) {
                            downloadState = audioCacheService.getState(filePath);
                        }
                        // A null cache service would leave the state NONE and block downloads
                        // through onList.
                        boolean canDownload = onList &&
                            downloadState != CacheItem.CacheState.QUEUED &&
                            downloadState != CacheItem.CacheState.DOWNLOADING &&
                            downloadState != CacheItem.CacheState.DOWNLOADED &&
                            downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // While the file is streaming, download-and-play is not offered, but a
                            // plain download still is.
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, matchIndex, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, matchIndex, Menu.NONE,
                                R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download (group 13) appears only while the cache reports the file as
                    // downloading.
                    String filePath = audioItem.uri;
                    boolean downloading = audioCacheService != null &&
                        audioCacheService.getState(filePath) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, matchIndex, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                    }
                    filePath = audioItem.uri;
                    CacheItem.CacheState downloadState = CacheItem.CacheState.NONE; // Default.
                    boolean onList = audioCacheService != null;
                    if (onList) {
                        downloadState = audioCacheService.getState(filePath);
                    }
                    // Streaming (group 14) is offered when the file is not already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream = onList &&
                        downloadState != CacheItem.CacheState.STREAMING &&
                        downloadState != CacheItem.CacheState.DOWNLOADING &&
                        downloadState != CacheItem.CacheState.DOWNLOADED &&
                        downloadState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, matchIndex, Menu.NONE,
                            R.string.audio_context_menu_stream);
                    }
                    // The track counts as current only when the service holds this playlist and
                    // the row is its current index; pause (16) requires it to be playing.
                    boolean currentTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentFile = currentTrack &&
                        playlist.isCurrentIndex(matchIndex);
                    boolean playingTrack = currentFile &&
                        audioService.isPlaying();
                    if (playingTrack) {
                        menu.add(16, matchIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }
                    // Stop (17) is offered for the current file while playing or paused, and
                    // rewind (18) when the player position is above 0.
                    boolean pausedOrPlayingTrack = currentFile &&
                        (audioService.isPlaying() || audioService.isPaused());
                    if (pausedOrPlayingTrack) {
                        menu.add(17, matchIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);
                        boolean playingFromPos = audioService != null &&
                            audioService.getPosition() > 0;
                        if (playingFromPos) {
                            menu.add(18, matchIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a file that is not current, rewind depends on the progress the cache
                        // stored for it, so an item left at a saved position can be reset.
                        int currentPos = audioCacheService.getProgress(audioItem.uri);
                        if (currentPos > 0) {
                            menu.add(18, matchIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local, live or already downloaded items get play, pause, stop, rewind and
                    // delete entries based on the playlist's playback state.
                    boolean currentTrack = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentFile = currentTrack &&
                        playlist.isCurrentIndex(matchIndex);
                    // The state comes from the playlist's playbackState field, which
                    // syncWithServicePlaylist copies from the service.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play (15) is offered unless this exact row is the one playing.
                    if (!currentFile || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, matchIndex, Menu.NONE,
                            R.string.audio_context_menu_play);
                    }
                    // Pause appears for a current file that is playing or preparing, stop for any
                    // state except Stopped.
                    if (currentFile) {
                        if ((playerState == AudioService.PlaybackState.Playing ||
                            playerState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, matchIndex, Menu.NONE,
                                R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, matchIndex, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        }
                        boolean playingFromPos = audioService != null &&
                            audioService.getPosition() > 0;
                        if (playingFromPos) {
                            menu.add(18, matchIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int currentPos = audioCacheService.getProgress(audioItem.uri);
                        if (currentPos > 0) {
                            menu.add(18, matchIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete (19) appears only when the cache reports the file as downloaded.
                    boolean cachedFiles = audioItem != null && audioCacheService.isDownloaded(audioItem.uri);
                    if (cachedFiles) {
                        menu.add(19, matchIndex, Menu.NONE,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share (group 4) is added to every valid row when sharing is enabled, independent of
            // the cache service.
            if (shareEnabled) {
                menu.add(4, matchIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action: the item id is the row index and the group id chooses the
     * action, matching the numbers used in onCreateItemContextMenu. Unknown groups fall through to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means no row index was attached, so nothing is handled here and the superclass gets
        // the item.
        int matchIndex = item.getItemId();
        boolean matched = matchIndex != -1;
        if (matchIndex != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 1:
                    // Sound actions need two permissions on API 23 and later: writing system
                    // settings first, then storage. On older releases only the storage step runs.
                    if (ringtoneAllowed) {
                        // When settings writing is not yet allowed, that request comes first and
                        // onActivityResult continues to the storage step.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStoragePermission(menuGroup, matchIndex);
                            } else {
                                requestWriteSettingsPermission(menuGroup, matchIndex);
                            }
                        } else {
                            requestStoragePermission(menuGroup, matchIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStoragePermission(menuGroup, matchIndex);
                            } else {
                                requestWriteSettingsPermission(menuGroup, matchIndex);
                            }
                        } else {
                            requestStoragePermission(menuGroup, matchIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStoragePermission(menuGroup, matchIndex);
                            } else {
                                requestWriteSettingsPermission(menuGroup, matchIndex);
                            }
                        } else {
                            requestStoragePermission(menuGroup, matchIndex);
                        }
                    }
                    break;
                // Shares the row's description as plain text; a missing playlist or item shows an
                // error toast and no chooser opens.
                case 4:
                    if (shareEnabled) {
                        AudioItem audioItem = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(matchIndex);
                            if (audioItem != null) {
                                String text = describeAudioItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads the track and attaches a PendingIntent that will play it, so the cache
                // service can start playback when the download finishes.
                case 11: {
                    Intent messageIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(matchIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A new request code per call keeps PendingIntents for different
                            // tracks distinct, since the platform treats intents that differ only
                            // in extras as the same PendingIntent under one request code.
                            int requestCode = RequestCodes.next();
                            PendingIntent playNotificationAction =
                                buildPlayPendingIntent(this, playlist, matchIndex, audioItem.title, requestCode);
                            if (playNotificationAction != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent to AudioCacheService as an intent with uri,
                                // auto-play flag and the play intent.
                                if (audioCacheService != null) {
                                    audioCacheService
                                        .startDownload(audioItem.uri, false, true, playNotificationAction);
                                } else {
                                    // getApplicationContext is used for the intent, so the request
                                    // does not depend on this activity staying alive.
                                    messageIntent =
                                        new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    messageIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    messageIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    messageIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                        playNotificationAction);
                                    startService(messageIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast689");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without auto-play; remote, non-live items only, through the bound
                // service or an intent.
                case 12: {
                    Intent messageIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(matchIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                messageIntent =
                                    new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                messageIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                messageIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(messageIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the selection is ignored.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(matchIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Play (15) and stream (14) both go through playTrack and log the same analytics
                // event.
                case 15:
                    playTrack(matchIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast689");
                    break;
                case 14:
                    playTrack(matchIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast689");
                    break;
                // Pause only acts on the row that is the service's current track in this playlist.
                case 16: {
                    boolean currentTrack = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentFile = currentTrack &&
                        playlist.isCurrentIndex(matchIndex);
                    if (currentFile) {
                        audioService.playerType = 2;

                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                // Rewinds to the start: the current track is seeked to 0 in the player and its
                // stored progress cleared; another track only has its stored progress cleared. The
                // rows are redrawn when either happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean currentFile = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(matchIndex);
                        boolean rewound = false;
                        // The cache progress is reset as well, or the next playTrack would resume
                        // from the old SEEK_TO position.
                        if (currentFile) {
                            audioService.playerType = 2;

                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackFile = playlist.getUri(matchIndex);
                                audioCacheService.setProgress(trackFile, 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            String trackFile = playlist.getUri(matchIndex);
                            audioCacheService.setProgress(trackFile, 0);
                            rewound = true;
                        }
                        // The redraw lets the row drop any progress it was showing.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Stop only acts on the row that is the service's current track in this playlist.
                case 17: {
                    boolean currentTrack = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentFile = currentTrack &&
                        playlist.isCurrentIndex(matchIndex);
                    if (currentFile) {
                        audioService.playerType = 2;

                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or by sending a DELETE intent
                // when it is not bound; the DELETED broadcast then shows a toast for items in this
                // playlist.
                case 19: {
                    Intent messageIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(matchIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                messageIntent =
                                    new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                messageIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                startService(messageIntent);
                            }
                        }
                    }
                    break;
                }
                // Shows the track info for a row.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(matchIndex);
                        if (audioItem != null) {
                            // pendingAudioItem must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the lookup.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups not listed, including ones added by the superclass, fall through to it.
                default:
                    matched = false;
                    break;
            }
        }
        // The superclass is consulted whenever this method did not handle the item.
        return matched || super.onContextItemSelected(item);
    }

    /**
     * Hook called by the base activity to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps the toolbar colour unless the reported swatch is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code, with no
     * flags.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track,
                                                String title, int requestCode) {
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned instead of a new one.
        PendingIntent result = PendingIntent
            .getService(context, requestCode, buildPlayIntent(context, playlist, track, title), 0);

        return result;
    }

    /**
     * Builds the intent the cache service fires to start playback after a download. It carries the
     * track index, player type, playlist id, the manager prefix and an optional title, plus a
     * PendingIntent that loads Podcast689_playlist.json.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist, int track, String title) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", track);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // A null playlist simply omits the id extra.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        // The prefix identifies which playlist manager the service should use.
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast689_PlaylistManager.getPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        // The load intent gets its own request code from RequestCodes.next, distinct from the
        // outer PendingIntent's.
        Intent loadIntent =
            Podcast689_PlaylistManager.createLoadIntent(context, "Podcast689_playlist.json");
        PendingIntent pendingLoadIntent =
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return playIntent;
    }

    /*
    * Keeps the saved playlist in step with the playlist held by the audio service.
    */
    private void syncWithServicePlaylist(Playlist savedPlaylist) {
        // Nothing is synced until the service is bound and a playlist exists.
        if (audioService != null && savedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist differs from the current one, its position is
                // carried over only if it is the same list; an unrelated playlist makes the method
                // return without touching the service.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(savedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the saved playlist, first as an
                    // item and then by uri; for a service playing "ep3.mp3" that sits at row 2,
                    // the index becomes 2.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = savedPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = savedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the saved playlist's current index as
                    // it was.
                    if (savedPlaylist.isValidIndex(currentTrack)) {
                        savedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The saved playlist takes the service's playback state, which
                // onCreateItemContextMenu later reads.
                savedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up holding the saved playlist object, so later comparisons and
            // index changes use this one list.
            audioService.setPlaylist(savedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; INVISIBLE keeps its space in
     * the layout, so nothing around it moves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipped only while the view exists, so ticks before the view is found do not
                // change the phase.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and the time text, then schedules itself one
     * second later while the service is playing; once playback stops, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Scheduling on the seek bar ties the next run to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast689.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service when the bind completes and reconciles playlists: the service
     * gets this playlist when it has none, adopts the service's instance when it holds the same
     * list, and leaves a different list alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference that get() may return as null, which the later null
            // check handles.
            audioService =
                (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Without a playlist yet, reconciliation waits for PlaylistManagerReceiver or
            // setupList; only the menu is refreshed.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // An empty service playlist is replaced by this one, and the service is marked
                    // active.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A new sync runs now that the player state is known, so cache rows reflect
                    // playing and paused states.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // Idle means stopped, or paused on a different playlist; only then does
                    // auto-play take over the player.
                    boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (serviceIdle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
            // Re-runs onPrepareOptionsMenu so "go to current track" appears once the service is
            // known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /*
    * Connection to the audio cache service.
    */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Receives the cache service, points it at its cache files, hands it to the adapter for
        // row states and starts a sync.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService =
                (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared file is made current, and the screen-specific file is loaded only when
            // not already marked as loaded; onStart does the same when already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast689_cache.dat");

            // The audio service is marked active when it already holds this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // The adapter reads download and progress states from the cache service from now on.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            // Starts a sync, since cache states may be stale for files removed while unbound.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Clears the adapter's cache source so rows stop reading from a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Updates the list from cache service broadcasts: status changes redraw rows, deletions of
     * this playlist's files show a toast, a loaded cache file triggers a sync and redraw, and
     * errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, since the broadcast is not used to find a
            // single row.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioItemId =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (audioItemId != null && audioItemId.length() > 0 &&
                    playlist != null) {
                    playlist.indexOfUri(audioItemId);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String audioItemId =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (audioItemId != null && audioItemId.length() > 0 &&
                    playlist != null && playlist.indexOfUri(audioItemId) != -1) {
                    Toast.makeText(Podcast689.this, R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen uses trigger a resync; loads of other files
                // are ignored.
                String fileName =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null) {
                    // These names must match those passed to setCurrentFile and
                    // loadCacheFileIfNotMarked.
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast689_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty error messages are not shown.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast689.this, errorMessage,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are acted on only while the service holds this playlist, so another
            // screen's playback does not change this list.
            boolean currentPlaylist = isPlaylistPlaying();
            if (currentPlaylist) {
                if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position moves the bar and the time text without asking the
                    // service.
                    if (seekBar != null) {
                        int seekPosition =
                            intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                    // A player error replaces the status text in the title view.
                    String errorMessage =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it is registered in
     * onStart and unregistered in onStop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager broadcasts into screen state: a loaded or expanded playlist replaces the
     * current one, a missing saved file starts an expand, and an expand error stops progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist: a service with no playlist or the same list gets the new one
                // afterwards.
                boolean playerStartedPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded playlist starts with repeat off, and keeps the shuffle mode the old
                // playlist or the service had.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistOrder();
                // The manager passes the loaded playlist back through its static slot; a null slot
                // leaves everything unchanged.
                Playlist savedPlaylist = Podcast689_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Syncing before setupList means the list and auto-play see the service's
                    // current index.
                    syncWithServicePlaylist(playlist);
                    setupList();
                    // Writes the playlist back to its file right after loading it.
                    savePlaylist();
                    // A service already playing another playlist keeps it.
                    if (playerStartedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); // playlist has not been saved before
            } else if ("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerStartedPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF; // Default
                Playlist.ShuffleMode savedShuffleMode = getPlaylistOrder(); // Default
                Playlist savedPlaylist = Podcast689_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupList();
                    // Expanding already saved the file, so only the service hand-over remains
                    // here.
                    if (playerStartedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name the enum does not have.
                String statusAction = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusAction != null) {
                    status = PlaylistStatus.valueOf(statusAction);
                } else {
                    status = null;
                }

                // Only ERROR_EXPANDING is handled; other statuses leave the progress as it is.
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                    }
                }
            }
        }
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers, each step guarded so a second onStart without an onStop does nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        /* Bind to the audio services. */
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are checked, so a bind still pending from playTrack is not repeated.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent playbackIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                AudioService.class);
            playbackIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // The audio service is bound, not started here, so the bind alone keeps it alive from
            // this screen.
            bindService(playbackIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Starting the cache service as well as binding it keeps it running after onStop unbinds.
        if ((!cacheBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            Intent cacheIntent =
                new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent); // Don't stop when activity goes away.
            // BIND_IMPORTANT raises the bound service's priority to that of this activity.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the cache service is pointed at this screen's files again, since
            // another screen may have changed its current file.
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadCacheFileIfNotMarked("Podcast689_cache.dat");
                }
            }
        }
        // Each filter lists every action its receiver's onReceive checks, so a broadcast outside
        // the list never reaches it.
        if (cacheReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            // Adds CATEGORY_DEFAULT to the filter, so broadcasts matched by it must carry no
            // category or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver,
                    filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast689.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                    filter);
            }
        }
    }

    /**
     * No work beyond the base activity's resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves and tears down in a set order: the playlist is saved, the sync cancelled, the audio
     * service unbound, the adapter detached from the cache, the cache saved, the cache service
     * unbound, receivers unregistered and cached views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Podcast689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes the task's loop stop and its onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter is detached from the cache service before that service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // The save is requested while audioCacheService still points at the bound service; it is
        // set to null only a few lines later.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled, so onStart registers new ones rather than
        // registering the same one twice.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping cached views makes the next use look them up again in the current layout.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any running lookup and drops references before the base activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // A lookup still running would otherwise report to this destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // The audio service reference is cleared here rather than in onServiceDisconnected.
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state onCreate reads back; the keys must stay identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is running, so onCreate can tell an interrupted lookup from
        // none.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored trackInfoScrollY value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The parked progress request is saved under "StartProgressWhenActionReady", the key
        // onCreate reads.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change while keeping the base class's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every pause stores the list position and playback state, so returning to the screen restores
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After the activity has been stopped and restarted, an expandable playlist is refreshed
     * according to the manager's last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Playlists built straight from resources need no refresh.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            // EXPANDED re-runs the expand and SAVED reloads the file with a one-day maximum age;
            // other statuses do nothing.
            PlaylistStatus status = Podcast689_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // DateUtils.DAY_IN_MILLIS is 86400000 ms, the same one-day limit onCreate uses.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row, going through the interstitial ad helper, which
     * launches the intent via ActivityLaunchAction.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast689_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen takes its playlist from the manager's static slot, so it is filled
        // before launching.
        Podcast689_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is passed to AdLoader as an ActivityLaunchAction rather than started directly
        // here.
        AdLoader.showInterstitial(this,
            new ActivityLaunchAction(this, intent));
    }

    /**
     * Reloads the banner when the base activity reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs in the background to reconcile cache entries for each playlist track with files on
     * disk, and with the player when a service is bound; onPostExecute redraws the list only when
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Reads activity fields directly from the background thread; the loops stop early once the
         * task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean filesUpdated = false;
            // A local copy is used so a later change of the activity's field, as in onStop, does
            // not affect this run.
            final AudioCacheService audioCacheService = Podcast689.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Without available external storage every pinned file counts as missing and is
                // unpinned.
                boolean cachePresent = StorageUtils.isExternalStorageAvailable();
                // When downloads are allowed, queued items are started again.
                boolean cleanQueue = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, the empty item is used, so no row
                    // here counts as the one playing.
                    AudioItem activeItem = (isPlayingPlaylist ? audioService.getCurrentItem() :
                        AudioItem.empty());
                    int trackCount = playlist.size();
                    // Each pass checks isCancelled, so onStop stops the sync within one track.
                    for (int trackIndex = 0; trackIndex < trackCount &&
                        !isCancelled(); ++trackIndex) {
                        CacheItem cacheItem;
                        CacheItem.CacheState currentState;
                        boolean isFilePlaying;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String audioFile = audioItem.uri;
                            isFilePlaying = audioItem.isSameAs(activeItem);
                            // Only files the cache already tracks are reconciled; others are left
                            // untouched.
                            if (audioCacheService.isTracked(audioFile)) {
                                cacheItem = audioCacheService.getItem(audioFile);
                                // A pinned entry whose file is gone or whose name is empty is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    boolean cacheValid = cachePresent &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheValid) {
                                        audioCacheService.setPinned(audioFile, false);
                                        filesUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = cachePresent &&
                                        audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheValid) {
                                        audioCacheService.setPinned(audioFile, true);
                                    } else {
                                        audioCacheService.setState(audioFile, CacheItem.CacheState.NONE);
                                    }
                                    filesUpdated = true;
                                }
                                currentState = cacheItem.state;
                                // Queued remote, non-live items are handed to download again when
                                // downloads are allowed.
                                if (cleanQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) &&
                                    !(isPlayingPlaylist && isFilePlaying)) {
                                    // A PLAYING or STREAMING state left on a track the player is
                                    // not on is set to STOPPED, so only one row shows as active.
                                    audioCacheService.setState(audioFile,
                                        CacheItem.CacheState.STOPPED);
                                    filesUpdated = true;
                                }
                            }
                            // The player's current item is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; a stopped player leaves its state as
                            // is.
                            if (isPlayingPlaylist && isFilePlaying) {
                                // Mirror the player's state on the item it is playing.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(audioFile,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(audioFile,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    filesUpdated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService
                                        .setState(audioFile, CacheItem.CacheState.PAUSED);
                                    filesUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded checks run;
                    // there is no player state to mirror and queued downloads are not restarted.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount &&
                        !isCancelled(); ++trackIndex) {
                        CacheItem cacheItem;
                        CacheItem.CacheState currentState;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String audioFile = audioItem.uri;
                            if (audioCacheService.isTracked(audioFile)) {
                                cacheItem = audioCacheService.getItem(audioFile);
                                // Pinned entries lose their pin when the file is missing, as in
                                // the service-bound branch.
                                if (cacheItem.pinned) {
                                    boolean cacheValid =
                                        cachePresent &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheValid) {
                                        audioCacheService.setPinned(audioFile, false);
                                        filesUpdated = true;
                                    }
                                } else {
                                    // DOWNLOADED entries are pinned or reset to NONE after the
                                    // same file check.
                                    currentState = cacheItem.state;
                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheValid = cachePresent &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheValid) {
                                            audioCacheService.setPinned(audioFile, true);
                                        } else {
                                            audioCacheService.setState(audioFile, CacheItem.CacheState.NONE);
                                        }
                                        filesUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return Boolean.valueOf(filesUpdated);
        }

        /**
         * Only a task that was not cancelled and changed something redraws the list.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * No cleanup is needed on cancellation; onStop has already dropped the task reference.
         */
        @Override
        protected void onCancelled() {
        }
    }

}
