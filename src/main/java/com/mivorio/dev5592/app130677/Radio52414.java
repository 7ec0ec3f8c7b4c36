/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound audio service.
 * onCreate builds the views and either asks the playlist manager service to load or expand the
 * playlist, or builds it at once from string-array resources. onStart binds the audio service and
 * registers local broadcast receivers; the connection callback then reconciles this screen's
 * playlist with the service's and handles any pending auto-play. Manager broadcasts replace the
 * playlist field and reattach it to the adapter and the service, and onStop saves, unbinds and
 * unregisters. Context and options menus cover playback, downloads, sharing, a track-info dialog
 * and setting a track as a system sound after permission checks.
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
 * The playlist field is the model shared by the adapter, the audio service and the playlist
 * manager, and several paths replace it: the static build in onCreate, the manager broadcasts and
 * the service connection. Each replacement is pushed again to the adapter and, where needed, to
 * the service, so both keep showing the same object. The adapter and item listeners report
 * positions back through onItemClick and onCreateItemContextMenu.
 */
public class Radio52414 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    // region Constant Fields

    private static final int CONTEXT_GOTO_CURRENT = -1;

    /**
     * Key under which a pending track-info item is saved; when onCreate finds it in the restored
     * bundle it marks the start as a resume, which changes the max age used for loading the
     * playlist.
     */
    private static final String EXTRA_RESTORE_ITEM = "GettingTrackInfo";

    /**
     * Keys for the track-info title and description; the other info fields are saved under literal
     * keys in onSaveInstanceState and read back under the same literals in onCreate.
     */
    private static final String EXTRA_TITLE = "TrackInfoTitle";
    private static final String EXTRA_DESC = "TrackInfoDescription";

    /**
     * Set when a refresh spin was requested before the menu existed; onCreateOptionsMenu reads the
     * restored flag to start the spin once the refresh item is found.
     */
    private static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Whether the options menu keeps the refresh item; true only for playlists that the manager
     * can expand.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saved so a restart started while the manager was busy keeps its expandable state instead of
     * recomputing it.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key that carries lastBadHtml across a restart.
     */
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Requested in requestSetSound before a track is handed to the ringtone service.
     */
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Request codes 1 to 3 also serve as the pending permission group and select the sound type in
     * onRequestPermissionsResult and requestSetSound; they have the same values as CM_RINGTONE,
     * CM_NOTIFICATION_SOUND and CM_ALARM_SOUND.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Kept apart from 1 to 3 so onActivityResult can tell a return from the system write-settings
     * screen from a runtime permission request.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key that carries the last track-title text across a restart; onCreate shows it again at
     * once.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Context-menu group ids: each entry is added with the action as its group and the playlist
     * position as its item id, so onContextItemSelected switches on the group and uses the item id
     * as the track index. onCreateItemContextMenu here adds only groups 1, 2, 3, 4 and 6; the
     * switch also handles the groups below.
     */
    private static final int CM_RINGTONE = 1;
    private static final int CM_NOTIFICATION_SOUND = 2;
    private static final int CM_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;

    private static final int CM_PLAY = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_CLEAR_PROGRESS = 18;
    /**
     * Ids 14 and 15 share one case in onContextItemSelected, and both simply restart the track
     * through playTrack.
     */
    private static final int CM_CLEAR_PROGRESS_AND_PLAY = 14;

    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_CLEAR_PROGRESS_AND_PLAY_2 = 15;

    private static final int CM_DELETE = 19;

    // endregion

    // region Attributes and Initialization

    private static boolean enabledByDefault = true;

    /**
     * -1 marks the colour as not yet resolved, and onCreate fills it once from the app's accent;
     * the value is passed to AppUtils.getAppName when building fallback share text.
     */
    int accentColor = -1;

    /**
     * The sound request in flight: a permission group and the playlist index it applies to. Both
     * are -1 when none is pending. They are set before any dialog or settings screen opens, read
     * again in the result callbacks, and reset to -1 on refusal, cancel or completion.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Default play mode, re-read from preferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Service instance taken from the binder in onServiceConnected and nulled in onDestroy; onStop
     * unbinds but keeps this reference, so later code may still reach the old instance until a new
     * connection replaces it.
     */
    private AudioService audioService;
    /**
     * Mirror of the text last passed to setTrackTitle; saved across restarts and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * The three receivers are created and registered in onStart only when null, then unregistered
     * and nulled in onStop, so each registration is paired with exactly one unregister.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    /**
     * Translucent-white defaults for control tinting; applyToolbarColor replaces them from the
     * toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true once connected; serviceBindRequested turns true when bindService is
     * called and stays true until onStop. Together they stop onStart from binding twice and let
     * onStop unbind a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only their initial values are used in this class, so the item context menu offers Share but
     * not the three system-sound entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Track-info dialog content: filled by showTrackInfo, saved in onSaveInstanceState, restored
     * in onCreate and written into the views by onPrepareDialog; infoScrollY is the dialog's
     * scroll offset.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Root of the inflated track-info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoView;
    /**
     * Item whose info is being fetched; non-null means a fetch is wanted or running. showTrackInfo
     * and the cancel paths clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled with interruption in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI compared by isNewBadHtml before querying a live stream; the volatile modifier
     * makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the views only when
     * it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Track index requested by the launching intent, or -1 for none. It is read only on a fresh
     * start and consumed once by whichever of onServiceConnected or setupPlaylistView first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True when a fresh start that did not come from the notification should begin playback from
     * track 0; cleared once that decision has been made.
     */
    private boolean autoStartPending;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread; showTrackInfo relies on this to touch dialogs from any caller.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True when the playlist comes from the playlist manager, by load or expand, rather than built
     * in place; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refresh action found by onCreateOptionsMenu; null before the menu exists or when refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by startRefreshAnimation only when the menu item is not yet available, so
     * onCreateOptionsMenu can start the spin later.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate, before onStart uses it to register receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * On connect it refreshes the display, resumes the paused-time blink, makes the service and
     * this screen hold the same playlist object, and handles a pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference, whose get() may give null;
            // the blocks below check audioService before use, although updateNowPlaying already
            // guards itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Do an initial update
            updateNowPlaying();

            // The blink timer is not kept across a rebind, so if our playlist is paused in the
            // service the blinking time is restarted here.
            if (audioService != null) {
                // Resume blinking the time if playback is paused
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // When the service already holds a non-empty copy of the same playlist, its instance
            // is adopted so both sides share one current index and playback state; a different
            // non-empty service playlist is left untouched here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 matches the PLAYER_TYPE extra sent with the bind intent in
                        // onStart.
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        // And attach the playlist to the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service doesn't yet have its own playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setActive(false);
                }

                // Idle means stopped, or paused on some other playlist. For example, a service
                // paused on another screen's playlist counts as idle, so an auto-play request
                // takes over, while one paused on this playlist does not.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Requested to auto-play a specific track?
                if (autoPlayTrack >= 0) {
                    // The request is cleared after this check whether or not a track started, so a
                    // later reconnect does not replay it.
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    // Clear the intent-request
                    autoPlayTrack = -1;
                    // A specific-track request also cancels the generic start from track 0.
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // Generic auto-start, used only when no specific track was requested; it
                    // begins with track 0 if the service is idle.
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service state: the bound instance, its connection flag and the sync task that onStop
     * cancels.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Radio52414.CacheSyncTask cacheTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, the cache service switches to its working cache file and then loads the
            // named file, which its own comment says happens only once.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Tell the service to switch to using the current file
            cacheService.setCurrentFile("audio_cache.dat");
            // Now do a once-only load (will do nothing if already loaded)
            cacheService.loadCacheFileIfNotMarked("Radio52414_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops backgroundTask.
            cacheBound = false;
            backgroundTask = null;
        }
    };

    // region Blink-Timer

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Tick of the blink timer: it shows or hides the current-time view and flips the phase, so
        // the time blinks while playback is paused.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The phase is applied before it flips: with blinkOn false the first tick hides
                // the time, the next shows it, and so on.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // endregion

    private Runnable progressRunnable = new Runnable() {
        // Polls the playback position once a second. It re-posts itself only while the service
        // reports isPlaying, so the chain ends by itself on pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the seek bar still receives -1, while
                    // the text falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar runs the next poll on the main thread about 1000
                    // ms later.
                    if (audioService.isPlaying()) {
                        // Invoke the runnable again in one second
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Used when the seek bar has not been found, as after onStop clears it;
                    // polling is then driven through the current-time view.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Invoke the runnable again in one second
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // endregion

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from audio-service broadcasts: state changes drive the title,
         * buttons, blink and seek bar; position changes move the seek bar; text changes update the
         * title; errors replace the title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only listen for updates when we are playing from our playlist
            if (!isPlayingPlaylist()) return;

            // PlaybackState.valueOf below throws if the STATE extra is missing or is not a
            // constant name.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {

                // Retrieve the updated playback state
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the title the service will play, shows the pause button,
                    // stops blinking with the time visible, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // onStop clears the seekBar field, so the Stopped case looks it up again
                    // before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is cleared unless it already shows the no-track
                        // placeholder, so the placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rereads the state through updateNowPlaying, which also schedules the
                    // progress polling.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last time on screen and starts it blinking.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Update the player and buttons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change re-binds all rows so each row shows the new playing or paused
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows as 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. While the service is stopped,
                // any other text is replaced by an empty title unless the placeholder is already
                // showing: for example, with "Station A" showing and the service stopped, the
                // title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, clear the text unless "No Track" is already showing
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Reached only for the ERROR action; TRACK_CHANGED is registered in onStart but
                // has no handling branch. A null message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Broadcast receiver class for updates from the {@link com.mivorio.dev5592.app130677.AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Broadcast receiver class to receive updates from the {@link com.mivorio.dev5592.app130677.SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                }
                else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                }
        }
    }

    /**
     * Broadcast receiver class to receive updates from the {@link Radio52414_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies results from the playlist manager service: a loaded or expanded playlist
         * replaces the field and is attached to the adapter and the service, a failed load falls
         * back to expansion, and an expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the loaded playlist should be attached to the service afterwards
                boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Pre-load repeat and shuffle modes so they can be set at the same time as loading the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the field is replaced: repeat comes from the
                // REPEAT_MODE preference and shuffle from the old playlist, since getShuffleMode
                // reads the playlist field first, so the new playlist inherits the current
                // shuffle.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static slot, the same one
                // savePlaylist and expandPlaylist fill.
                Playlist loaded = Radio52414_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    // From now on work with the new playlist
                    playlist = loaded;
                    // Set modes on the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state onto the new playlist
                    // and hands it to the service, unless the service holds a different playlist.
                    restorePlaylist(playlist);

                    // Attach the playlist to the adapter or finish the setup
                    setupPlaylistView();
                    // A freshly loaded playlist is written back through the manager, which also
                    // refreshes its static slot.
                    savePlaylist();

                    // The service gets the new object when it had no playlist or held the same one
                    // as the replaced field; the test was made before the field changed.
                    if (audioIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update display texts and such
                    updateNowPlaying();

                    // As in onServiceConnected, a playlist paused in the service resumes the
                    // blinking time.
                    if (audioService != null) {
                        // Resume blinking the time if playback is paused
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist could not be loaded, go straight to expanding it
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Whether the expanded playlist should be attached to the service afterwards
                boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Pre-load repeat and shuffle modes so they can be set at the same time as loading the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same capture order as the loaded case. The expand request already asked the
                // manager to save, so no savePlaylist follows here.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio52414_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    // From now on work with the new playlist
                    playlist = loaded;
                    // Set modes on the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylist(playlist);

                    // Attach the playlist to the adapter or finish the setup
                    setupPlaylistView();

                    if (audioIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not an expanded playlist came back, so the spinner stops after
                // every expand result.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; any other value must name a PlaylistStatus
                // constant or valueOf throws. Only ERROR_EXPANDING stops the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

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

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource backgroundTask;

    /**
     * Reconciles each playlist item with the cache in the background. Pinned items lose the pin
     * when their file is gone; downloaded items are pinned when the file exists and reset to NONE
     * when it does not; queued remote non-live items start downloading when downloads are allowed;
     * playing or streaming marks move to STOPPED on items that are no longer current. The radio
     * field must be set before execute, and the Boolean result tells onPostExecute whether to
     * refresh the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Radio52414 radio;

        @Override
        protected final Object doInBackground(Object ... params) {
            Playlist currPlaylist = radio.playlist;
            // Without a playlist and a cache service nothing is checked, and the task reports no
            // changes.
            if (currPlaylist != null && radio.cacheService != null) {

                // Get the storage and connection state once for all items
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                // Storage and connection state are sampled once, so every item in one pass is
                // judged against the same conditions.
                boolean connected = StorageUtils.isDownloadAllowed();
                boolean playingOurPlaylist = false;

                boolean changesMade = false;

                if (radio.audioService != null) {

                    // Playback marks apply only when the service is playing this very playlist;
                    // otherwise the current item is a placeholder from AudioItem.empty(), so
                    // isCurrAudio compares against that instead of the service's item.
                    playingOurPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currAudio = playingOurPlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int numItems = radio.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i=0; i<numItems && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrAudio = item.isSameAs(currAudio);

                        // Is the cache tracking this item?
                        if (radio.cacheService.isTracked(uri)) {

                            CacheItem cacheItem = radio.cacheService.getItem(uri);

                            if (cacheItem.pinned) {

                                // A file counts as present only when storage is mounted and the
                                // item has a non-empty file name whose path exists. For example,
                                // an unmounted card makes every pinned item lose its pin in this
                                // pass.
                                boolean fileFound = storageMounted &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(radio.cacheService
                                                .getFilePath(cacheItem.fileName)))
                                                .exists();

                                if (!fileFound) {
                                    // File missing so remove the pinned status
                                    radio.cacheService.setPinned(uri, false);
                                    changesMade = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Either outcome changes the record: a present file gets pinned
                                // and a missing one drops back to NONE.
                                boolean fileFound = storageMounted &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(radio.cacheService
                                                .getFilePath(cacheItem.fileName)))
                                                .exists();

                                if (fileFound) {
                                    // File is mounted and found so mark it pinned
                                    radio.cacheService.setPinned(uri, true);
                                } else {
                                    // File not found so deem it no longer downloaded
                                    radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                changesMade = true;
                            }

                            // If it's queued, let's download it
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Only remote, non-live items are downloaded, and only while
                            // StorageUtils allows downloads; the second argument is passed as
                            // false.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri, false);
                                    }
                                }

                                // If it is playing locally or streaming but
                                // is not the current playback item...
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING mark is stale unless this is the
                                // service's current item on this playlist, and stale marks become
                                // STOPPED.
                                if (!playingOurPlaylist || !isCurrAudio) {
                                    // ...then it should be marked as stopped
                                    radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }

                            }
                        }

                        // If the item is the currently playing audio item and
                        // the playlist is the one that's playing in the service
                        if (playingOurPlaylist && isCurrAudio) {

                            CacheItem.CacheState state;

                            // The current item is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED; a stopped service leaves its mark unchanged.
                            if (radio.audioService.isPlaying()) {

                                // Determine if streaming or playing locally
                                if (radio.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                radio.cacheService.setState(uri, state);
                                changesMade = true;

                            } else if (radio.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                                radio.cacheService.setState(uri, state);
                                changesMade = true;
                            }
                        }
                    }

                } else { // Service is off

                    // With no audio service only the file-presence checks run; no downloads start
                    // and no playback marks change.
                    int numItems = radio.playlist.size();
                    for (int i=0; i<numItems && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        // Is the cache tracking this item?
                        if (radio.cacheService.isTracked(uri)) {

                            CacheItem cacheItem = radio.cacheService.getItem(uri);

                            if (cacheItem.pinned) {

                                boolean fileFound = storageMounted &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(radio.cacheService
                                                .getFilePath(cacheItem.fileName)))
                                                .exists();

                                if (!fileFound) {
                                    // File missing so remove the pinned status
                                    radio.cacheService.setPinned(uri, false);
                                    changesMade = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){ // Tracked but not marked pinned

                                boolean fileFound = storageMounted &&
                                        radio.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(radio.cacheService
                                                .getFilePath(cacheItem.fileName)))
                                                .exists();

                                if (fileFound) {
                                    // File is mounted and found so mark it pinned
                                    radio.cacheService.setPinned(uri, true);
                                } else {
                                    // File not found so deem it no longer downloaded
                                    radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                changesMade = true;
                            }
                        }
                    }
                }

                // Return boolean depending on whether changes were made
                return changesMade;

            } else if (radio.playlist != null) { // But cache service is missing
                AudioCacheService cacheService = radio.cacheService;
            }
            // Reached when the playlist or the cache service is missing, so onPostExecute
            // refreshes nothing.
            return false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns only autoboxed booleans, so the cast and the later unboxing
            // are non-null.
            Boolean changesMade = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            // The whole list is re-bound only when a cache record changed.
            if (changesMade) {
                if (radio.recyclerView != null) {
                    // And then update the view...
                    RecyclerView.Adapter adapter =
                            radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Class names of the parent activities, read from a string-array resource for the superclass.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the argument "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52414_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Layout that the superclass inflates as this screen's content; it contains the controls stub,
     * the recycler view and the ad container used in onCreate.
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // region Event Name

    private static String getEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved state, reads auto-play extras on a
        // fresh start, then loads the playlist: through the manager when it is expandable, from
        // resources when it is not, or only starts the spinner when the manager is already busy.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52414_activity_title);

        // Instantiate the controls-layout
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated controls view keeps the id from its own
        // layout.
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.radio_controls);
            layoutStub.setInflatedId(View.NO_ID);
            View layoutView = (View)layoutStub.inflate();
            if (layoutView == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }

        // The button lookups come after the stub is inflated, so views from the controls layout
        // are found. Each button is wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(
                    R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list has a fixed size and a vertical linear layout; setupPlaylistView later attaches
        // the adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // resuming marks a restart where a track-info fetch was pending; the local
        // showingTrackInfo, also copied to the field, marks a restart with the info dialog open.
        // Either one makes the load below pass 0 instead of the day-long max age.
        boolean resuming = false;
        boolean showingTrackInfo = false;

        // Is it a restart (i.e. after rotation)?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_RESTORE_ITEM);
            // A restored fetch item counts as resuming.
            if (!resuming && trackInfoItem != null) {
                resuming = true;
            }
            infoTitle = savedInstanceState.getString(EXTRA_TITLE);
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString(EXTRA_DESC);
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored title is shown again at once, before any service update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore whether the refresh action's progress-spinner should be showing
            refreshInProgress = savedInstanceState.getBoolean(
                    KEY_REFRESH_PROGRESS);
            // Restore whether the refresh action is needed
            needRefreshAction = savedInstanceState.getBoolean(
                    KEY_NEED_REFRESH_ACTION);
            // The manager busy branch below recomputes this only on a fresh start, so a restart
            // keeps the restored value.
            playlistExpandable = savedInstanceState.getBoolean(
                    KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean autoPlay = false;
        // Intent extras count only on a fresh start; a restart leaves autoPlayTrack at -1.
        if (intent != null && savedInstanceState == null) {
            // Auto-Play a specific track?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Don't auto-start when launched from the notification
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // No auto-start if the activity has been restarted or was launched from the notification
        autoStartPending = !autoPlay && (savedInstanceState == null);

        // An existing playlist file will override it being expandable
        if (!Radio52414_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio52414_track_types,
                    R.array.Radio52414_track_files);

            if (playlistExpandable) {
                // Expandable playlists offer the refresh action.
                needRefreshAction = true;

                if (!(showingTrackInfo || resuming)) {
                    // 86400000 ms is 24 hours, the maximum age of the saved playlist file sent to
                    // the manager; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                    // broadcast.
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0L);
                }
            } else  {
                // Build the playlist from static resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist in place from the file, title, description and type arrays.
                // At this point the playlist field and audioService are both null, so
                // getShuffleMode gives SEQUENTIAL; repeat starts OFF.
                expander.name = "Radio52414/radio_playlist_45";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Radio52414_track_files,
                        R.array.Radio52414_track_titles,
                        R.array.Radio52414_track_descriptions,
                        R.array.Radio52414_track_types);

                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.detailActivityClassName = getClass().getName();

                // This will give us a Playlist object to attach to our service/adapter/view
                playlist = loadedExpander.build();

                // Attach the playlist to the adapter or finish the setup
                setupPlaylistView();
            }
        } else { // Playlist manager file exists
            // With the manager busy, its result will arrive as a broadcast; a fresh start only
            // recomputes whether the playlist is expandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio52414_track_types,
                        R.array.Radio52414_track_files);
            }

            if (Radio52414_PlaylistManager.isLoadingOrExpanding(this)) {
                // The options menu does not exist yet, so this only records refreshInProgress, and
                // onCreateOptionsMenu starts the spin later.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take its colours from the toolbar theme.
        applyToolbarColor(TOOLBAR_DEFAULT_COLOR);
    }

    /**
     * Reads the play mode, binds the audio service if no bind is active or pending, registers the
     * three receivers when absent and refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;
            // The START action and player type 3 go with the bind intent.
            Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Audio-service broadcasts received here: state, now-playing text, position, track
            // change and error.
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

        if (ringtoneReceiver == null) {
            // Results from the ringtone service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // After a restart audioService may still hold the previous reference, since onStop does
        // not clear it, so the display can refresh before the new connection arrives; on the first
        // start this does nothing.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: it reads the manager's stored status, then expands again when
     * the status is EXPANDED or reloads with a 24-hour max age when it is SAVED; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio52414_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being retained for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same banner container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // An info fetch still running is cancelled so it cannot open a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // The service reference and the pending item are dropped and the blink timer stopped
        // before the superclass finishes.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * The first fully visible row is stored on each pause, so the next setupPlaylistView can
     * scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Capture the data needed to restore the list position
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds from the audio service and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable &&
                !Radio52414_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist also puts this playlist into the manager's static slot.
            savePlaylist();
        }

        // Kill the cache-sync task
        if (cacheTask != null) {
            // cancel(true) may interrupt the background pass, which also checks isCancelled
            // between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBindRequested) {
            // Unbinds when connected or a bind is pending. Both flags are reset so the next onStart
            // binds again.
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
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

        // Views need to be re-found next time they are used
        trackTitleView = null;
        // The title view and seek bar are looked up again when next used; setTrackTitle and the
        // Stopped case do so.
        seekBar = null;

        // Stop the refresh animation if the action still exists
        stopRefreshAnimation();
    }

    /**
     * Saves the info-dialog fields, the pending fetch item, the refresh flags and the title. The
     * scroll offset is captured only while the info dialog shows; otherwise onCreate reads a
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(EXTRA_RESTORE_ITEM, trackInfoItem);
        }

        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString(EXTRA_TITLE, infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString(EXTRA_DESC, infoDescription);
        outState.putBoolean(
                KEY_REFRESH_PROGRESS, refreshInProgress);
        outState.putBoolean(
                KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(
                KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        // Playback starts before the analytics event is sent.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52414");
    }

    /**
     * Builds the long-press menu for one row: the header shows the track title and each entry
     * carries the action as its group and the row position as its item id. An invalid position or
     * a missing playlist adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CM_TRACK_INFO, position,
                            0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, as reported by hasTelephony.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CM_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
                }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // Id -1 is handed straight to the superclass before any group is checked.
        if (index == CONTEXT_GOTO_CURRENT) {
            return super.onContextItemSelected(item);
        }

        // Most cases use the item id as the playlist index, as onCreateItemContextMenu stores it.
        switch (item.getGroupId()) {

            // Retrieve and display track info
            case CM_TRACK_INFO:
                // showDialog creates the progress dialog, and its onPrepareDialog starts the fetch
                // for trackInfoItem, so the field must be set first.
                if (playlist != null) {
                    AudioItem item_1 = playlist.getItem(index);
                    if (item_1 != null) {
                        trackInfoItem = item_1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CM_RINGTONE:
                if (ringtoneEnabled) {
                    // On devices that require it, the app must be allowed to change system
                    // settings before the storage permission and the sound request are handled.
                    if (canWriteSettings())
                        requestSetSound(REQUEST_PERMISSION_SET_RINGTONE, index);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, index);
                }
                break;

            case CM_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetSound(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                }
                break;

            case CM_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetSound(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                }
                break;

            case CM_SHARE:

                Intent intent = null;
                if (shareEnabled) {
                    String shareText = "";

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            // Share text comes from getNowPlayingText; if it is empty the app name
                            // is shared instead.
                            shareText = getNowPlayingText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Plays a remote, non-live item by asking the cache to download it and then fire a
            // prepared play intent. Local items and live streams do nothing in this case.
            case CM_PLAY:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {

                                // Generate a unique integer for the id
                                int uniqueInt = RequestCodes.next();

                                // The play intent names the track index, player type 3, the
                                // playlist id, the manager's prefix and the title.
                                Playlist activePlaylist = playlist;
                                String autoPlayTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);

                                if (activePlaylist != null)
                                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", activePlaylist.id);

                                // Let the audio service know how to ask the
                                // manager for the playlist that it has to play from
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Radio52414_PlaylistManager.getPrefix());

                                if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", autoPlayTitle);

                                // A wrapped load intent lets the service ask the manager to reload
                                // the saved playlist file.
                                Intent loadIntent = Radio52414_PlaylistManager.createLoadIntent(this, "Radio52414_playlist.json");
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));

                                // uniqueInt gives the wrapper its own request code; extras are not
                                // part of PendingIntent identity, so a shared code would reuse one
                                // wrapper.
                                PendingIntent autoStartIntent =
                                        PendingIntent.getService(this, uniqueInt, playIntent, 0);

                                if (autoStartIntent != null) {
                                    // If the cache service is not bound it is started with a
                                    // DOWNLOAD intent carrying the URI and the auto-play wrapper;
                                    // otherwise the download is requested on the instance
                                    // directly.
                                    if (cacheService == null) {
                                        Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoStartIntent);
                                        startService(downloadIntent);
                                    } else {
                                        cacheService.startDownload(audioItem.uri, false, true, autoStartIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio52414");
                                } else {
                                    Toast.makeText(this,
                                            com.mivorio.dev5592.app130677.R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case CM_DOWNLOAD:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Same routing as play, but with AUTOPLAY false and no play
                                // intent.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                }
                break;

            case CM_CANCEL_DOWNLOAD:

                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case CM_CLEAR_PROGRESS_AND_PLAY:
            case CM_CLEAR_PROGRESS_AND_PLAY_2:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52414");
                break;

            case CM_PAUSE:

                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is its current track; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setActive(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CM_STOP:

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setActive(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case CM_CLEAR_PROGRESS:

                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of this playlist the service seeks to 0 and the cache
                    // progress resets; for any other row only the cache progress resets, if the
                    // cache service is bound. The list refreshes only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes through a started DELETE
                        // intent with the item's URI.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks out of the switch counts as handled.
        return true;
    }

    // region Options Menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins or removes share, keeps or removes refresh, and starts a
     * spin that was recorded before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item;

            // Share is forced into the toolbar with its share icon.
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

        // Find the refresh action so we can animate it when loading
        if (needRefreshAction) {
            // Capturing the refresh item lets startRefreshAnimation animate it from now on.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Catches up with a spin recorded while refreshMenuItem was null, for example one
            // requested in onCreate when the manager was already busy.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            // Refresh isn't supported, so don't display the menu item
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and a true flag as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Fills the info fields and shows the info dialog. It clears infoTask and trackInfoItem at
     * once, then does all dialog work in a runnable posted to the main-thread handler, so it can
     * be called from any thread. A null result, or one that is the same reference as
     * DownloadResult.empty(), shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        infoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove the getting-info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (result == null || result == DownloadResult.empty()) {

                        infoTitle = item.title;
                        infoShoutcast = "";

                    } else {
                        // Lines are joined with the platform line separator.
                        String br = System.getProperty("line.separator");

                        // A non-empty song title goes below the item title after a blank line, for
                        // example "Station A", an empty line, then "Song B".
                        infoTitle = result.getSongTitle().length() > 0 ?
                                item.title + br +
                                        br + result.getSongTitle()
                                : item.title;

                        // The status line says online for a non-zero status, followed by the
                        // current, unique, peak and maximum listener counts and the bitrate.
                        infoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year stay empty here, so onPrepareDialog hides those
                    // sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // Reset the scroll position
                    infoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the repeat-mode
     * @param repeatMode The new repeat mode value to set
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode) {

        // Repeat mode goes to the service, the playlist and the REPEAT_MODE preference; commit
        // writes synchronously, so getRepeatMode reads the new value at once.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Set the repeat-mode and display the toast
     * @param repeatMode The new repeat mode value to set
     * @param msg The message to display in the confirmation-toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        setRepeatMode(repeatMode);

        // The toast shows only for a non-empty message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set the shuffle-mode
     * @param shuffleMode The new shuffle mode value to set
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode) {

        // Shuffle goes to this playlist, to the service's playlist (possibly the same object) and
        // to the PLAYLIST_MODE preference.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
    }

    /**
     * Set the shuffle-mode and display the toast
     * @param shuffleMode The new shuffle mode value to set
     * @param msg The message to display in the confirmation-toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        setShuffleMode(shuffleMode);

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Options-menu actions: refresh, repeat and shuffle modes, share and stop. handled decides
        // whether the superclass also sees the item.
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so it can be restored
                // when the expanded playlist is attached.
                saveScrollPosition();

                expandPlaylist();

                // Analytics...
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio52414");

                handled = true;
                break;

            // Repeat options count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";

                // With an active service the share text is built from the service's now-playing
                // text, skipped when it equals the no-track string, plus the current item's URI
                // when that item is remote. Otherwise it uses this playlist's current item, if it
                // has one.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !(title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        // Append URL
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to the app name inside the listening_to string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle options leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled) || super.onOptionsItemSelected(item);
    }

    // endregion

    private void savePlaylist() {
        // The manager saves whatever sits in its static slot, so the slot is set to this playlist
        // before the SAVE intent starts.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.action.SAVE",
                null,
                this,
                Radio52414_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Radio52414_playlist.json");

        Radio52414_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts an asynchronous load of the saved playlist file, rejected when older than timeout
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.action.LOAD",
                null,
                this,
                Radio52414_PlaylistManager.class);

        // The file from which to load this playlist instance
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio52414_playlist.json");

        // Maximum age of the saved file
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);

        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. The manager's static slot gets a
     * playlist from an expander holding only the name, source, modes and detail class, while the
     * arrays travel as resource ids in the intent. The manager is asked to save after expanding
     * and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio52414.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio52414_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio52414/radio_playlist_45";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = getClass().getName();
        Radio52414_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52414_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52414_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52414_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52414_track_types);

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio52414_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Now spin that refresh button
        startRefreshAnimation();
    }

    /**
     * Reconciles the given playlist with the one held by the audio service
     * and attaches it to the service.
     */
    private void restorePlaylist(Playlist activePlaylist) {
        // Both callers pass the playlist field, so the matches check and the rest of this method
        // see the same object. When the service's playlist does not match and is a different
        // playlist, the method returns without attaching, and the service keeps its own.
        if (audioService != null && activePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(activePlaylist)) {
                        return;
                    }
                    // The service's index is used unless it is -1 or points at a different item
                    // than the one playing; then the playing item is searched by identity and,
                    // failing that, by URI. For example, after a rebuild that moved the playing
                    // track from index 2 to 5, the URI search finds 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the current track differs from the service's, look up the service's track
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currAudio = audioService.getCurrentItem();
                        if (currAudio != null) {
                            currentIndex = activePlaylist.indexOf(currAudio);

                            // Not found by item, so search by the item URI instead
                            if (currentIndex == -1) {
                                currentIndex = activePlaylist.indexOfUri(currAudio.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid or -1 index leaves the playlist's own current index unchanged.
                    if (activePlaylist.isValidIndex(currentIndex)) {
                        activePlaylist.setCurrentIndex(currentIndex);
                    }
                }
                activePlaylist.playbackState = audioService.getPlaybackState();
            }

            // (Re-)attach the playlist to the service
            audioService.setPlaylist(activePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Attaches the already loaded playlist to the adapter and
     * handles any pending auto-play request
     */
    private void setupPlaylistView() {

        // Attaches the playlist to a new or existing adapter, restores the saved list position,
        // then handles auto-play once a service is connected. Unlike onServiceConnected, it leaves
        // a playlist paused on this screen alone and treats only stopped or paused-elsewhere as
        // idle.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as both listeners and the radio
        // row layout; later calls only swap in the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio52414));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the last viewed position of the recyclerview
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The specific-track request is used and then cleared even when playback does not
            // start.
            if (autoPlayTrack >= 0) {
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean serviceIdle =
                        audioService.isStopped();

                // If the player is idle (or paused on another playlist),
                // request a playback of the specified track.
                if (serviceIdle || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Clear the intent-request
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-start the method returns here.
                if (!autoStartPending) {
                    return;
                }
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean serviceIdle =
                        audioService.isStopped();

                // If the player is idle (or paused on another playlist),
                // request a playback of the first track.
                if (serviceIdle || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so auto-start runs at most once per fresh start.
            autoStartPending = false;
        }
    }

    /**
     * Shared preferences file for the audio player, opened in private mode (0); repeat and shuffle
     * modes are stored there.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(
                "com.mivorio.dev5592.app130677.AudioActivity",
                0);
    }

    /**
     * Takes the first available source: the playlist's mode, then the service's, then SEQUENTIAL
     * when neither exists.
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
     * Reads REPEAT_MODE, defaulting to OFF; a stored string that is not a constant name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Handles the control buttons: play, pause, stop, previous, next and the shuffle and repeat
     * indicators. Play, pause and stop go through the service and do nothing when it is not
     * connected.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int i = v.getId();

        if (i == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service, then starts the PLAY action at
                // the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52414");
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.prev) {
            // When the service is playing this playlist the step goes to the service; otherwise
            // only the highlighted row moves locally and the list is re-bound.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Move the highlight to the previous track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Move the highlight to the next track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
            // preference.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * -1 asks applyToolbarColor to use the theme. As an ARGB int, -1 is also opaque white
     * (0xffffffff), so an opaque white passed in is treated as this sentinel.
     */
    private static final int TOOLBAR_DEFAULT_COLOR = -1;

    /**
     * Apply color to the player controls according to the toolbar theme
     * @param primaryColor The color to apply (TOOLBAR_DEFAULT_COLOR to use the theme's color)
     */
    private void applyToolbarColor(int primaryColor) {
        // With the sentinel, activeColor comes from the toolbar theme; if the theme attribute does
        // not resolve, activeColor keeps its earlier value.
        if (primaryColor == TOOLBAR_DEFAULT_COLOR) {
            int theTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theTheme != 0) {
                primaryColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, theTheme));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        // Secondary starts equal to active and is refined from the theme when the attribute
        // resolves.
        secondaryColor = activeColor;

        int theTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theTheme), activeColor);
        }

        ImageView view;

        // Play, pause and stop icons are tinted SRC_IN, and the title and time text take the
        // active colour.
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means none: the controls background stays as it is, but the primary colour is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor) {

        if (swatch != -1) {
            toolbarSwatch = swatch;

            // Change the background of the music controls
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(primaryColor);
    }

    private int toolbarSwatch;

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * before every show, so content and fetches are handled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState.
                infoView = LayoutInflater.from(this)
                        .inflate(
                                R.layout.audio_track_info, null);

                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears showingTrackInfo,
                                // so a later restart does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                return infoDialog;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while track info is fetched; cancelling it aborts
                // the fetch, and showTrackInfo removes it otherwise.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the current operation
                        if (infoTask != null) {
                            // The dialog is removed only when a task was still running.
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null URI is new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track-info views, or starts the fetch for the getting-info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The views are filled only while the dialog is meant to show and its layout exists.
            if (showingTrackInfo && null != infoView) {
                TextView titleField = ((TextView)infoView.findViewById(R.id.title_text));
                if (titleField != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleField.setText(infoTitle != null && infoTitle.length() > 0
                            ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView field = (TextView) infoView
                        .findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its value is
                // non-empty; otherwise all three are GONE. The same pattern repeats for album,
                // year, stream info and description.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                field = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                field = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                field = (TextView) infoView.findViewById(R.id.shoutcast_text);
                // Shoutcast info
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                field = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(infoDescription);
                        field.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, after layout, so the saved
                        // offset can be reached.
                        final ScrollView scrollView =
                                (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item; with no item the progress dialog is removed
            // through a posted runnable.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried over the network unless the URI equals lastBadHtml, in
                // which case the dialog shows at once with an empty result.
                if (item.type.isLiveStream()) { // streams
                    // Only query the stream if it isn't the last known bad page
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader shoutcastTask =
                                new Downloader(
                                        new Radio52414TrackDownloadListener(Radio52414.this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    Radio52414TrackInfoLoadListener listener = new Radio52414TrackInfoLoadListener(Radio52414.this, item);

                    // Assets open a file descriptor, relative to the playlist folder when one is
                    // set; for example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                    if (item.isAsset()) {
                        // Asset...

                        AssetInfoTask infoTask = new AssetInfoTask(listener);

                        Radio52414.this.infoTask = infoTask;

                        AssetFileDescriptor fileAfd;
                        String assetPath = item.uri;
                        try {
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            fileAfd = getAssets().openFd(assetPath);

                            infoTask.execute(fileAfd);
                        } catch (IOException ioe) {
                            // A failed open clears the pending state and shows the info with an
                            // empty result; showTrackInfo itself posts once more, so the dialog
                            // appears two handler turns later.
                            ioe.printStackTrace();
                            Radio52414.this.infoTask = null;
                            trackInfoItem = null;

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
                        // Audio file...

                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        // Other non-live items are read by a remote info task from the item URI.
                        Radio52414.this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition in this activity's own preferences, or
     * to 0 when none was saved.
     */
    private void restoreScrollPosition() {

        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTime(String time) {

        // The view is found lazily and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String descrText) {

        // statusText is updated even when the view cannot be found, so the text still survives a
        // restart.
        statusText = descrText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(descrText);
        }
    }

    /**
     * Sets the current index, then plays through the service only if the adapter has an item at
     * that index and a service is connected. Without an adapter the index still changes but
     * nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist and player type 3 before the PLAY intent starts.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            startService(intent);

            // Make sure the info displays the starting title
            trackTitleView = null;

            // Bind to the service so we can use service methods
            if (!serviceBound) {
                // If not yet bound, it binds with the same play intent and returns;
                // onServiceConnected then refreshes the display instead of updateNowPlaying.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // trackTitleView was just cleared, so updateNowPlaying sets the title from the service
            // again.
            updateNowPlaying();
        }
    }

    /**
     * True only when the service holds this same playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayControls(boolean isPlaying) {

        // Pause shows only while playing this playlist; in every other case play shows. The stop
        // button is not touched.
        boolean showingPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI for remote
     * items; without a title the URI is used. For example, title "T", no artist, album "B" and
     * year "Y" give "T (B, Y)". The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String audioItemName = audioItem.title;
            if (audioItemName != null && audioItemName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = audioItemName + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = audioItemName;
                }
                if (audioItem.isRemote()) {
                    // Append URL
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // No title, so fall back to the URI
                audioItemName =
                        audioItem.uri;
                if (audioItemName != null && audioItemName.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Refreshes the title, time and buttons, but only when the service is playing this playlist.
     */
    private void updateNowPlaying() {
        // Show the current track details when our playlist is playing
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is taken from the service only when the title view has not been found,
                // as after onStop or playTrack cleared it, so text set by a broadcast is not
                // overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // Retrieve the currently loaded position and update the text
                String currTime = pos != -1 ? TimeFormatter.formatMillis(pos) : "0:00";

                setCurrentTime(currTime);

                // Progress polling starts only while playing and once the time view exists.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // No track is loaded in the audioService
                setCurrentTime("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayControls(playing);
        }
    }

    /**
     * Ignores null or empty text and reuses one Toast, replacing its text, so a new message
     * updates the toast already showing.
     */
    private void showToast(String leStuff) {
        if (leStuff == null || leStuff.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(leStuff);
            toast.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm; a grant hands the pending item to
        // setSystemSound. Other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package; onActivityResult continues from there. The negative button and cancel clear
     * the pending request.
     */
    private void requestWriteSettings(int permissionGroup, int itemIndex) {

        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = itemIndex;

        showConfirmDialog(getString(com.mivorio.dev5592.app130677.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Records the pending request and checks the storage permission. If it is missing, it either
     * explains first or requests it directly with the group as the request code; if it is granted,
     * it sets the sound at once.
     */
    private void requestSetSound(final int permissionGroup, int itemIndex) {

        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                PERMISSION_WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSION_WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending group field is read at click time as the
                                        // request code.
                                        ActivityCompat.requestPermissions(
                                                Radio52414.this,
                                                new String[] {PERMISSION_WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;

                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE},
                        permissionGroup);
            }
        } else {
            // Permission granted
            switch (permissionGroup) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After a direct grant the pending request is cleared here, since no permission
            // callback follows.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Coming back from the write-settings screen, the request continues only if writing is now
        // allowed and a request is still pending; otherwise it is dropped.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestSetSound(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A phone radio is assumed unless the telephony manager reports PHONE_TYPE_NONE; with no
        // manager the answer stays true.
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
        }

        return hasTelephony;
    }

    private void setSystemSound(int itemIndex, int soundType) {

        // Refuses with a toast when external storage is not mounted, when the index is invalid,
        // when the item is a live stream, or when a ringtone is wanted on a device without a phone
        // radio. Otherwise it starts the ringtone service with the item, the playlist folder and
        // the sound type.
        boolean storageMounted = isExternalStorageMounted();
        if (!storageMounted) {
            // No external storage found
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    final String pof = playlist.folder;
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", pof);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mounted means the storage state string equals MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Without the menu item the flag records that a spin is owed and onCreateOptionsMenu
        // starts it; with the item, the view expands and the flag becomes false, so the flag means
        // a spin to start later rather than one in progress.
        refreshInProgress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view when the item exists and clears any owed spin.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The same listener handles OK and Cancel; callers tell them apart by the button id.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
