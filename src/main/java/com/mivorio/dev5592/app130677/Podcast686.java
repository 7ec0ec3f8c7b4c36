/*
 * Shows a podcast track list in a RecyclerView and controls playback, downloads, ringtone
 * assignment and track-info dialogs by talking to separate services. onStart binds an audio
 * service and a cache service and registers four local broadcast receivers; onStop saves state,
 * unbinds and unregisters them, so `audioService` and `cacheService` are only usable between those
 * calls and may still be null early on. The `playlist` field is either built at once from resource
 * arrays or supplied later by the playlist manager service, whose LOADED and EXPANDED broadcasts
 * replace it, resync it with the audio service and rebind the adapter. Per-track context menus are
 * assembled from cache and playback state in onCreateItemContextMenu and dispatched by group id in
 * onContextItemSelected, where the menu item id is the track index. An auto-play index from the
 * launching intent is tried both when the audio service connects and when the adapter is set up,
 * because either can happen first.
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
 * The activity registers itself as the click and context-menu listener for both the list and its
 * adapter; setupAdapter passes `this` three times when it builds the PlaylistAdapter.
 */
public class Podcast686 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    /**
     * Context-menu group ids. Each per-track menu entry is added with one of these as its group
     * and the track index as its item id, so onContextItemSelected switches on the group and reads
     * the index from getItemId(). The values must stay distinct from each other.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen opened through startActivityForResult;
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Storage-permission request codes 1 to 3 also select the ringtone type:
     * setRingtoneWithPermission and onRequestPermissionsResult map them to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * track-info alert and the indeterminate progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Shared static helper that answers isParentReachable for every instance of this activity.
     */
    private static MivorioActivity.ParentChecker sharedActivityHelper = new MivorioActivity.ParentChecker();
    /**
     * Global switch for the Download and Download-and-play context entries; when false those
     * entries are never added, though cancel, stream and the rest still can be.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * -1 means no colour chosen yet; onCreate replaces it with the app accent colour, and the
     * share paths pass it to AppUtils.getAppName.
     */
    int toolbarColor = -1;
    private int colorPrimary = -536870913;
    private int colorAccent = -536870913;
    private int toolbarSwatch;
    /**
     * Bound audio service, set in onServiceConnected and cleared in onDestroy. Most callers
     * null-check it before use.
     */
    private AudioService audioService;
    /**
     * audioBindStarted is raised just before bindService so onStart and playTrackAt do not bind a
     * second time while the connection is pending; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindStarted = false;
    /**
     * Connection for the audio service. On connect it makes the service and this screen share one
     * playlist, kicks a cache-status refresh and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; if that reference yields null
            // the playlist branch below is skipped and only the menu is rebuilt.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            if (null != playlist && null != audioService) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this screen's playlist. If
                // it already holds the same playlist, this screen adopts the service's instance
                // instead, so both see the same current index and state; a different non-empty
                // playlist is left alone.
                if (null == activePlaylist || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Existing playlist matches this one
                    playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter is pointed at the service's instance so row highlighting follows
                    // the service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Rechecks cache state for every track now that playback state is known; the
                // result arrives in onPostExecute on the UI thread.
                refreshTask =  new CacheRefreshTask();
                if (null != refreshTask) {
                    refreshTask.execute();
                }

                // The service counts as idle when stopped, or paused on some other playlist.
                // Paused on this same playlist is not idle, so auto-play will not override a track
                // the user paused here.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack comes from the launching intent and is consumed after one attempt,
                // played or not, so a later reconnect cannot start it again; autoPlayPending plays
                // from index 0 instead.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu because onPrepareOptionsMenu shows goto_current_track only
            // when the service is bound and playing this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the `audioService` reference stays until onDestroy.
            audioBound = false;
        }
    };
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheServiceStarted;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Connection for the cache service. On connect it selects the cache files, attaches the
     * service to the adapter as its status source and starts a cache refresh.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is made current and this screen's own cache file is loaded if
            // not already marked; onStart repeats these two calls when the service is still bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast686_cache.dat");

            // If the audio service is already playing this playlist, it is marked active again now
            // that cache information is available.
            if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheStatusSource(cacheService);
            }

            // A new refresh task replaces the field each time; an earlier one still running is not
            // cancelled here.
            refreshTask =  new CacheRefreshTask();
            if (null != refreshTask) {
                refreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the adapter loses its status source so rows stop
            // querying a service that is gone; `cacheService` itself is not cleared here.
            cacheServiceBound = false;
            cacheTaskHolder = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheStatusSource(null);
            }
        }
    };
    private CacheStatusSource cacheTaskHolder;
    /**
     * Most recently started cache refresh. onStop cancels and drops it; each connection and cache
     * LOADED broadcast replaces it with a new one.
     */
    private CacheRefreshTask refreshTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Pending ringtone request that has to survive permission dialogs, the permission callback and
     * the write-settings activity result. -1 in either field means nothing is pending. Despite its
     * name, pendingRingtoneType stores the track index; the ringtone type is derived from
     * pendingRequestCode.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * One toast is reused for shuffle and repeat messages, so repeated taps replace the text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Handler for the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Runnable given to the BlinkTimer: each run flips the current-time view between visible and
     * invisible, using timeVisible to remember the next state.
     */
    private final BlinkTimer trackInfoBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    // Updates the seek bar and the current time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // A position of -1 means the service has no position; the bar is still set to it and the
        // text reads "0:00". The runnable reposts itself only while the service reports playing,
        // so the loop ends by itself on pause or stop.
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * View references found lazily by setStatusText, setCurrentTimeText and the broadcast
     * receiver; onStop clears trackTitleView and seekBar so they are looked up again after a
     * restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private boolean timeVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last status message; saved in instance state and written back to the title view in onCreate.
     */
    private String statusText;
    /**
     * shareEnabled gates the per-track Share entry and its handler; shareMenuVisible decides
     * whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * needRefreshAction keeps the Refresh item in the options menu; refreshSpinnerPending records
     * that the spinner was requested before the menu item existed, so onCreateOptionsMenu can
     * expand it later.
     */
    private boolean needRefreshAction;
    /**
     * Gates for the alarm, ringtone and notification context actions; when a gate is false the
     * matching selection in onContextItemSelected does nothing.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean refreshSpinnerPending;
    private MenuItem refreshMenuItem;

    /**
     * True when the resource arrays describe a playlist the manager must expand; decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Track whose info is being fetched. Saved in instance state, so after recreation onCreate
     * treats it as a resume and forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Content of the track-info dialog, kept in fields so onPrepareDialog can refill the view and
     * onSaveInstanceState can persist it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI compared by isNewBadHtml: a live stream with exactly this URI gets its info dialog at
     * once, without a download. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    boolean trackInfoShowing;
    private View trackInfoView;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it;
     * showTrackInfo clears it.
     */
    TrackInfoTask currentTask;
    /**
     * Set true when the activity hands over a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Auto-play request: autoPlayTrack is a track index or -1, while autoPlayPending asks for the
     * first track. Both are cleared once acted on by the service connection or setupAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate; -1 if the display could not be read.
     */
    private int displayRotation = -1;

    /**
     * Wraps the play intent in a PendingIntent for the cache service to fire after a download.
     * Because flags are 0, a PendingIntent whose request code and intent match an existing one is
     * reused with the old extras, so callers pass a fresh code from RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int trackIndex,
                                                String notificationText,
                                                int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, notificationText);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String notificationText) {
        // Explicit intent to AudioService carrying the track index, PLAYER_TYPE 2 and the playlist
        // id when a playlist is given, so the service can find the playlist without this activity.
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (null != playlist) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        // The manager key prefix tells the service which manager's stored playlist to use.
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast686_PlaylistManager.getKeyPrefix());
        // The title extra is added only for non-empty text; a null or empty string leaves it out
        // altogether.
        if (null != notificationText && !notificationText.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", notificationText);
        }

        // Nested PendingIntent that starts the manager's load of the same JSON file. It gets its
        // own fresh request code so it does not match, and reuse, an earlier load PendingIntent.
        Intent loadIntent = Podcast686_PlaylistManager.createLoadIntent(context, "Podcast686_playlist.json");
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPI = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPI);

        return playIntent;
    }

    /**
     * Builds share text as "title (album, artist, date) uri" inside the listening_to string,
     * leaving out missing parts and their commas. For title "Intro", no album, artist "Ann", no
     * date and uri "a.mp3" the argument is "Intro (Ann) a.mp3". An item without a title falls back
     * to its uri, and a null item gives an empty argument.
     */
    private String describeTrack(AudioItem trackItem) {
        String description = "";
        if (null != trackItem) {
            String title = trackItem.title;
            if (null != title && title.length() > 0) {
                description = title;
                String album = trackItem.album;
                String artist = trackItem.artist;
                String date = trackItem.date;
                boolean haveAlbum = null != album && album.length() > 0;
                boolean haveArtist = null != artist && artist.length() > 0;
                boolean haveDate = null != date && date.length() > 0;
                // The parentheses are added only when at least one of album, artist or date is
                // present; the three branches below differ only in where commas go.
                if (haveAlbum || haveArtist || haveDate) {
                    description += " (";
                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }

                        if (haveDate) {
                            // Dates are parsed from the item's text and shown with an abbreviated
                            // month in the device locale via DateUtils.
                            Date albumDate = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this,
                                    albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            description += ", " + formattedDate;
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveDate) {
                            Date albumDate = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this,
                                    albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            description += ", " + formattedDate;
                        }
                    } else {
                        if (haveDate) {
                            Date albumDate = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(this,
                                    albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            description += formattedDate;
                        }
                    }

                    description += ")";
                }

                // description already holds the non-empty title here, so a single space always
                // separates it from the uri.
                if (description.length() > 0) {
                    description += " ";
                }

                description += trackItem.uri;
            } else {
                String fileName = trackItem.uri;
                if (null != fileName && fileName.length() > 0) {
                    description = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If granted, the ringtone is set at
     * once; otherwise a rationale dialog or the system prompt is shown and
     * onRequestPermissionsResult continues with the stored pending values. Any refusal path resets
     * both pending fields to -1.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog attaches this one listener to both buttons,
                                // so `which` tells OK from Cancel; only OK requests the
                                // permission, with the request code saved in pendingRequestCode.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast686.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly; the pending
                // fields stay set until the result arrives.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code doubles as the ringtone-type selector. An unknown code matches no
            // case and only clears the pending state.
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Starts the manager's LOAD of the playlist JSON, which is accepted only if younger than
     * maxAgeMillsecs. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; onCreate passes 0 when resuming a track-info fetch.
     */
    private void loadPlaylist(long maxAgeMillsecs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.action.LOAD", null,
                this, Podcast686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast686_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillsecs);
        startService(intent);
    }

    /**
     * Fills the track-info fields and swaps the progress dialog for the info dialog. The UI work
     * is posted to the handler so callers on other threads do not touch views; the task and
     * pending item are cleared first so a cancel can no longer reach a finished task.
     */
    void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
        currentTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast;
                    // DownloadResult.empty() is compared by identity and treated like null: title
                    // only, no listener statistics.
                    if (null != result && result != DownloadResult.empty()) {
                        String shoutcastStatus;
                        String shoutcastCurrentListeners;
                        String shoutcastPeakListeners;
                        String shoutcastMaxListeners;
                        String shoutcastBitrate;
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the track title after a blank
                        // line, e.g. "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // A non-zero status shows as online, zero as offline; the five statistic
                        // lines are joined with the platform line separator.
                        shoutcastStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastCurrentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastPeakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastMaxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastBitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcast = shoutcastStatus + lineSeparator + shoutcastCurrentListeners + lineSeparator + shoutcastPeakListeners + lineSeparator + shoutcastMaxListeners + lineSeparator + shoutcastBitrate;
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for every info result shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new dialog starts at the top; trackInfoShowing lets onPrepareDialog fill
                    // the view and onSaveInstanceState persist it.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then persists it under REPEAT_MODE in a
     * separate named preferences file. The toast appears only for a non-empty message, so the
     * options-menu paths, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously on the calling thread, so the value is on disk
                // before the toast shows.
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            if (null != message && message.length() > 0) {
                if (null == toast) {
                    toast = Toast.makeText(Podcast686.this, "", Toast.LENGTH_SHORT);
                }

                if (null != toast) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share clickListener, which must inspect `which`; cancelListener covers
     * back-press and outside touches, which fire no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * True only for a non-null url that differs from the last recorded one; a null url returns
     * false.
     */
    private boolean isNewBadHtml(String url) {
        return null != url && !url.equals(lastBadHtml);
    }

    /**
     * From Android M on, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give. The pending request is stored first, and onActivityResult
     * resumes it through setRingtoneWithPermission if the grant arrives.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly instead of the app list.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                            }
                            break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Stores the text so it survives recreation through instance state, then shows it if the title
     * view can be found.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (null != timeCurrentView) {
            timeCurrentView.setText(text);
        }
    }

    // Hands this playlist to the audio service and starts playing the given track
    private void playTrackAt(int trackIndex) {
        // The playlist's current index is updated even when playback cannot start below, so the
        // list highlights the chosen row.
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            selectedItem = adapter.getItem(trackIndex);
        }

        // Playback needs both the row from the adapter and a bound service; otherwise nothing is
        // sent.
        if (null != selectedItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (null != cacheService) {
                // Resumes the track at the position the cache service recorded for its uri; a
                // negative value means nothing is saved and playback starts from the beginning.
                int seekPosition = cacheService.getProgress(selectedItem.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                }
            }

            // The service is started as well as bound so playback continues after this activity
            // unbinds in onStop.
            startService(playIntent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;

            // Binds with the same play intent when not yet bound; audioBindStarted blocks a second
            // bind from onStart.
            if (!audioBound) {
                audioBindStarted = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in this order, each failure showing a long toast: external storage mounted, playlist
     * present, index valid, track not a live stream, and for TYPE_RINGTONE a phone radio. Then
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem trackItem = null;
            if (null != playlist) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (null == trackItem) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (trackItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // hasTelephony also returns true when no TelephonyManager is available, so only a
            // device reporting PHONE_TYPE_NONE is refused.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent requestIntent = new Intent(this, SetRingtoneService.class);
            requestIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", trackItem);
            requestIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            requestIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(requestIntent);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist template with name, shuffle, repeat and detail class but no
     * tracks, then asks it to expand the resource arrays and save the result. The expanded
     * playlist returns through PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast686_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast686/podcast_playlist_100";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast686_Episode";
        // The template is passed through the manager's static current-playlist slot, not through
        // the intent.
        Podcast686_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast686_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast686_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast686_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast686_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast686_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager save the expanded playlist, which is why the
        // EXPANDED handler, unlike LOADED, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache service, restores the saved scroll position and then tries any pending auto-play.
     * Called from onCreate and from both playlist broadcasts.
     */
    private void setupAdapter() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast686));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != cacheService) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }

        // Runs after the adapter change so the layout manager has rows to scroll to.
        restoreScrollPosition();

        boolean audioServiceCurrentPlaylist;
        // Auto-play needs both the playlist and the service; without them the request stays
        // pending for the service connection. The idle test matches the one in onServiceConnected.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                audioServiceCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The index is cleared after one attempt whether or not the service was idle.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                audioServiceCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Returns before the shared clear below when nothing was pending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentMode;
        if (null != playlist) {
            currentMode = playlist.shuffleMode;
        } else if (null != audioService) {
            currentMode = audioService.getShuffleMode();
        } else {
            currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return currentMode;
    }

    /**
     * Scrolls to the row index saved under "listIndex" in this activity's private preferences,
     * defaulting to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int trackIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    // Save the preferences
    private void savePlaybackState() {

        // Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
        // returns -1 because no row is fully visible, together with the playlist's playback state
        // name and current index.
        if (null != layoutManager) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", trackIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, the playlist exists and the service's playlist is the
     * same one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;
        if (null != audioService && null != playlist) {
            playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingCurrentPlaylist;
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions grant write-settings at
     * install, so they count as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item already exists, the action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu replays it.
     */
    private void expandRefreshAction() {
        boolean pending;
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        refreshSpinnerPending = pending;
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void collapseRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerPending = false;
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks it to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.action.SAVE", null,
                this, Podcast686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast686_playlist.json");
        Podcast686_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Takes over the current position and state from the service's playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing changes unless the service is bound and a new playlist is given; a service with
        // no playlist simply receives the new one.
        if (null != audioService && null != newPlaylist) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (null != activePlaylist) {
                // Playlist's shared state is prepared before matches is called.
                Playlist.ensureInitialized();
                // When the service's playlist does not match the old one, the new list adopts the
                // service's position only if it is the same playlist; otherwise the method returns
                // and the service keeps its own playlist.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item there is the one it is
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // identity and then by uri, e.g. a track that moved from index 3 to 5 ends up
                    // as current index 5.
                    int newIndex = activePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (null != nowPlaying) {
                            newIndex = newPlaylist.indexOf(nowPlaying);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so context
                // menus read the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service then works on the new list, with player type 2 as in the other calls.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the transport buttons. Play, pause and stop go through the service; previous and
     * next go to the service only when it plays this playlist, otherwise they move the local
     * cursor and redraw. Shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                        null != playlist ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast686");
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            // The message follows currentShuffleMode, which may come from the service when there
            // is no playlist; in that case only the toast shows and nothing changes.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                if (null != playlist) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                message = getString(R.string.audio_shuffle_is_off);
                if (null != playlist) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
            // playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item for onPrepareDialog, which starts the fetch when the progress dialog
            // is shown.
            case MENU_GROUP_GET_TRACK_INFO:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (null != trackItem) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_SET_RINGTONE:
                // On M and later the write-settings grant is obtained first, then the storage
                // permission; after both, setRingtone runs.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                itemId);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                itemId);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                itemId);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // Builds plain-text share text from describeTrack and falls back to the app name
                // if it is empty; without a playlist or item it shows an error instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (null != playlist) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (null != trackItem) {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, toolbarColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Podcast686.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast686.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            // For remote, non-live tracks, the download carries a play PendingIntent so playback
            // starts when it finishes. With the cache service bound the download is started
            // directly; otherwise a DOWNLOAD intent with AUTOPLAY extras starts the service.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (null != trackItem && trackItem.isRemote()) {
                        if (trackItem.type.isLiveStream()) {
                            // Live stream cannot be downloaded
                        } else {
                            // A fresh request code keeps this PendingIntent separate from those of
                            // earlier tracks.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(Podcast686.this,
                                    playlist, itemId, trackItem.title, requestCode);
                            if (null != playIntent) {
                                if (null != cacheService) {
                                    cacheService.startDownload(trackItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast686");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download without auto-play: direct call when bound, otherwise a DOWNLOAD intent with
            // AUTOPLAY false. Live streams are skipped.
            case MENU_GROUP_DOWNLOAD:
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (null != trackItem && trackItem.isRemote()) {
                        if (trackItem.type.isLiveStream()) {
                            // Live stream cannot be downloaded
                        } else if (null != cacheService) {
                            cacheService.download(trackItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (null != playlist && null != cacheService) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (null != trackItem) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case MENU_GROUP_STREAM:
                //intentional fall-through
            case MENU_GROUP_PLAY:
                // Stream and Play both go through playTrackAt, which resumes from any saved cache
                // position.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast686");
                break;

            case MENU_GROUP_PAUSE:
                // Pause is sent only if this track is the current one in the service's playlist,
                // which guards against a stale menu.
                if (null != audioService && null != playlist) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = playing && playlist.isCurrentIndex(itemId);
                    if (playing && currentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                {
                    boolean playing = false;
                    boolean currentTrack = false;
                    if (null != audioService && null != playlist) {
                        playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        currentTrack = playing && playlist.isCurrentIndex(itemId);
                    }

                    // Stop is guarded the same way; the block keeps its two flags local.
                    if (playing && currentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case MENU_GROUP_REWIND:
                // Rewinding the current track seeks the service to 0 and clears its saved
                // progress. For any other track only the saved progress is cleared, which needs
                // the cache service; the list is redrawn only if either happened.
                if (null != audioService && null != playlist) {
                    boolean seeked = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = playing && playlist.isCurrentIndex(itemId);

                    if (playing && currentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        seeked = true;
                        audioService.seekTo(0);

                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                    } else if (null != cacheService) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        seeked = true;
                    }

                    if (seeked) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                // Removes the cached copy through the bound service or, when unbound, through a
                // DELETE intent; a DELETED broadcast then reports back.
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (null != trackItem) {
                        if (null != cacheService) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", trackItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, even when its guards did nothing.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate restores saved dialog and refresh state, reads the auto-play index, then
        // obtains the playlist either from the manager or directly from resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast686_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row additions do not change the RecyclerView's own size, so it skips relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarColor == -1) {
            toolbarColor = AppUtils.getAccentColor(this);
        }

        boolean resume = false;
        // A pending track-info fetch counts as a resume, which later forces a fresh playlist load
        // with max age 0.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            resume |= (null != pendingTrackItem);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setStatusText(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not restart playback.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON (max age 0 when
        // resuming or showing info, else a day). Otherwise the playlist is built here from the
        // four resource arrays and the adapter is set up at once.
        if (!Podcast686_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast686_track_types,
                    R.array.Podcast686_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = resume || trackInfoShowing ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast686/podcast_playlist_100";
                expander = expander.addTracks(this,
                        R.array.Podcast686_track_files,
                        R.array.Podcast686_track_titles,
                        R.array.Podcast686_track_descriptions,
                        R.array.Podcast686_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast686_Episode";
                playlist = expander.build();

                setupAdapter();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start computes the expandable flag here, because a recreated activity already
            // restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast686_track_types,
                        R.array.Podcast686_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast686_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, rootLayout);

        // The current rotation is recorded; getDefaultDisplay may return null, leaving -1.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Podcast686.this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear trackInfoShowing so the dialog is not
                                // reopened after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog; with no task running the cancel only dismisses it.
                        if (null != currentTask) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (null != currentTask) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (null != item) {
            boolean playingCurrentPlaylist = false;
            boolean haveCurrentTrack = false;
            if (null != playlist && null != audioService) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                haveCurrentTrack = playingCurrentPlaylist && trackIndex != -1;
            }

            item.setVisible(haveCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        boolean handled = false;

        switch (itemId) {
            case R.id.stop:
                handled = true;

                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Opens the episode screen for the service's current track of this playlist, or shows
            // no_current_track.
            case R.id.goto_current_track:
                {
                    boolean playingCurrentPlaylist = false;
                    boolean haveCurrentTrack = false;
                    int trackIndex = -1;
                    if (null != playlist && null != audioService) {
                        playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        trackIndex = playlist.getCurrentIndex();
                        haveCurrentTrack = playingCurrentPlaylist && trackIndex != -1;
                    }

                    handled = true;
                    if (haveCurrentTrack) {
                        intent = new Intent(this, Podcast686_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast686_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so restoreScrollPosition in setupAdapter
                // returns to it after the expansion.
                savePlaybackState();

                handled = true;
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast686");
                break;

            // The repeat items pass a null message, so the mode changes without a toast.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    if (null != playlist) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    if (null != playlist) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;

            case R.id.preferences:
                handled = true;
                intent = new Intent(Podcast686.this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // While the service is active the share text is its now-playing text, unless that is
            // the no_track placeholder, plus the current uri. Otherwise describeTrack of the
            // playlist's current item is used, and as a last resort the app name.
            case R.id.share:
                {
                    handled = true;

                    String text = "";
                    if (null != audioService && audioService.isActive()) {
                        String notificationTitle = audioService.getNowPlayingText();
                        if (null != notificationTitle && notificationTitle.length() > 0 && !notificationTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, notificationTitle);
                        }

                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (null != currentTrack) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentTrack.uri;
                        }
                    } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        text = describeTrack(trackItem);
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                AppUtils.getAppName(this, toolbarColor));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(intent);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View separator;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!trackInfoShowing || null == trackInfoView) {
                    break;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    textView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable, after layout has
                            // measured the description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != separator) {
                            separator.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Live streams are downloaded through Downloader unless their uri equals lastBadHtml,
            // in which case the info shows at once with an empty result. Assets are read through a
            // file descriptor, and any other item goes through RemoteInfoTask. Each task reports
            // back through its listener.
            case DIALOG_GET_TRACK_INFO:
                {
                    final AudioItem item = pendingTrackItem;
                    if (null != item) {
                        if (item.type.isLiveStream()) {
                            if (isNewBadHtml(item.uri)) {
                                pendingTrackItem = item;
                                Downloader.DownloadListener downloadTaskListener = new Podcast686TrackInfoDownloadListener(this, item);

                                Downloader downloadTask = new Downloader(downloadTaskListener);
                                currentTask = downloadTask;
                                downloadTask.execute(new String[]{item.uri});
                                break;
                            }

                            showTrackInfo(item, DownloadResult.empty());
                            break;
                        }

                        pendingTrackItem = item;
                        TrackInfoTask.Listener fileInfoTaskListener = new Podcast686TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoTaskListener);
                            currentTask = assetInfoTask;
                            try {
                                String assetPath;
                                String uri = item.uri;

                                String folder = null != playlist ? playlist.folder : null;
                                // The asset path joins folder and uri, e.g. folder "pod" and uri
                                // "a.mp3" give "pod/a.mp3"; a null or empty folder uses the uri
                                // alone.
                                if (null == folder || "".equals(folder)) {
                                    assetPath = uri;
                                } else {
                                    assetPath = folder + "/" + uri;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                            break;
                        }

                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileInfoTaskListener);
                        currentTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    } else {
                        // Without a pending item there is nothing to fetch, so the progress dialog
                        // removes itself in a posted runnable after this preparation returns.
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast686_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (null != pendingTrackItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing
                && null != trackInfoView) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode from preferences each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service.
        if (!audioBound && !audioBindStarted) {
            audioBindStarted = true;
            Intent startIntent =
                    new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                            this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent cacheStartIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);

            bindService(cacheStartIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && null != cacheService) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast686_cache.dat");
        }

        if (null == cacheServiceReceiver) {
            // Cache broadcasts: downloads, status changes, already-cached, deletions, loaded cache
            // files, cancellations and errors.
            IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (null != cacheServiceReceiver) {
                broadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }


        if (null == audioServiceReceiver) {
            // Audio service broadcasts about state, now-playing text, position, track changes and
            // errors; AudioServiceReceiver ignores them unless this playlist is playing.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            // Playlist manager results for this screen's playlist.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast686_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != refreshTask) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (audioBound || audioBindStarted) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setCacheStatusSource(null);
        }
        // The cache service reference is passed before it is nulled a few lines below.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (null != cacheServiceReceiver) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(Podcast686.this, Podcast686_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast686_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (null == playlist || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem trackItem = playlist.getItem(trackIndex);
        if (null != trackItem) {
            menu.setHeaderTitle(trackItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (null != cacheService) {
            if (null != trackItem
                    && trackItem.isRemote()
                    && !trackItem.isLocalFile()
                    && !cacheService.isDownloaded(trackItem.uri)) {
                // Download entries need a state other than QUEUED, DOWNLOADING, DOWNLOADED or
                // PLAYING; Download-and-play is also left out while streaming, e.g. a STREAMING
                // track gets only Download.
                if (cacheMenuEnabled) {
                    boolean canDownload = false;

                    String uri = trackItem.uri;
                    if (null != cacheService) {
                        CacheItem.CacheState itemStatus = cacheService.getState(uri);
                        canDownload = itemStatus != CacheItem.CacheState.QUEUED
                                && itemStatus != CacheItem.CacheState.DOWNLOADING
                                && itemStatus != CacheItem.CacheState.DOWNLOADED
                                && itemStatus != CacheItem.CacheState.PLAYING;
                    }

                    if (canDownload) {
                        CacheItem.CacheState cacheStatus = cacheService.getState(trackItem.uri);
                        if (cacheStatus != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
                                    trackIndex,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the download is running.
                boolean cancelDownload = cacheService != null && cacheService.getState(trackItem.uri) == CacheItem.CacheState.DOWNLOADING;
                if (cancelDownload) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_cancel_download);

                }

                // Stream appears unless the track is already streaming, downloading, downloaded or
                // playing.
                boolean stopped = false;
                String fileName = trackItem.uri;
                if (null != cacheService) {
                    CacheItem.CacheState itemStatus = cacheService.getState(fileName);
                    stopped = (itemStatus != CacheItem.CacheState.STREAMING
                            && itemStatus != CacheItem.CacheState.DOWNLOADING
                            && itemStatus != CacheItem.CacheState.DOWNLOADED
                            && itemStatus != CacheItem.CacheState.PLAYING);
                }

                if (stopped) {
                    menu.add(MENU_GROUP_STREAM,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_stream);
                }

                // Pause needs the track to be the service's current one and playing; Stop also
                // allows paused, and Rewind needs a position above 0.
                boolean isCurrentList = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(trackIndex);

                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_stop);

                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackItem.uri) > 0) {
                    // A track that is not current can still be rewound when the cache has saved
                    // progress for it.
                    menu.add(MENU_GROUP_REWIND,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean currentPlaylist = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist());

                boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(trackIndex);
                // The playlist's playbackState is copied from the service in
                // syncPlaylistWithService. Play is offered unless this is the current track and it
                // is playing.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_play);
                }

                if (currentTrack) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_stop);
                    }

                    if (null != audioService && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackItem.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_rewind);
                }

                // Add delete option, if file exists
                if (null != trackItem && cacheService.isDownloaded(trackItem.uri)) {
                    menu.add(MENU_GROUP_DELETE,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every valid row whenever sharing is enabled, with or without the
        // cache service.
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast686_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion from resources, ERROR stops the spinner on a failed expansion, and SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean currentPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded
                currentPlaylist = false;
                // Computed before `playlist` is replaced: true when the service has no playlist or
                // holds the one being replaced, meaning it should switch to the new one.
                if (null != audioService) {
                    currentPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // A new playlist starts with repeat OFF but keeps the current shuffle mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                newPlaylist = Podcast686_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before setupAdapter so the rows show the service's current track
                    // and state.
                    syncPlaylistWithService(playlist);

                    setupAdapter();
                    // The loaded playlist is written back, which stores the adjusted index and
                    // state.
                    savePlaylist();

                    if (currentPlaylist) {
                        // The service was using the previous playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                return;
            }

            if ("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file is rebuilt by expanding the resource arrays.
                refreshPlaylist();
                return;
            }

            if ("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                currentPlaylist = false;
                if (null != audioService) {
                    currentPlaylist = (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                newPlaylist = Podcast686_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    setupAdapter();

                    if (currentPlaylist) {
                        // The service was using the previous playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is stopped even when the manager returned no playlist.
                collapseRefreshAction();
                return;
            }

            if ("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.Podcast686.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant; Enum.valueOf
                // throws IllegalArgumentException for any other text.
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (null != status) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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
     * STATUS_CHANGE redraws the list. DELETED shows a toast when the uri belongs to this playlist,
     * LOADED for either cache file reruns the refresh, and ERROR shows its message. CANCELLED
     * matches no branch and ends the call.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                    // A cached file was deleted
                    String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                    boolean haveUri = null != fromUri && fromUri.length() > 0;
                    int trackIndex = -1;
                    if (haveUri && null != playlist) {
                        trackIndex = playlist.indexOfUri(fromUri);
                    }

                    if (trackIndex != -1) {
                        Toast.makeText(Podcast686.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                    // Only the two cache files this screen selected trigger a refresh; other files
                    // loaded by the service are ignored.
                    if (null != filename && (filename.equals("audio_cache.dat") || filename.equals("Podcast686_cache.dat"))) {
                        refreshTask =  new CacheRefreshTask();
                        if (null != refreshTask) {
                            refreshTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (null != message && message.length() > 0) {
                        Toast.makeText(Podcast686.this, message, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            // Download completed
            String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
            boolean haveUri = null != fromUri && fromUri.length() > 0;
            if (haveUri && null != playlist) {
                playlist.indexOfUri(fromUri);
            }
        }
    }

    /**
     * Outcome of SetRingtoneService; both the success and the error action end the call with no
     * further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Applies playback broadcasts only while the service plays this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows its
     * message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean currentPlaylist;
            String action = intent.getAction();

            currentPlaylist = isPlayingCurrentPlaylist();
            if (!currentPlaylist) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI for new playback position
                if (null != seekBar) {
                    // A missing position extra reads as 0 ms, resetting the bar to the start.
                    int msecs = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    if (null == timeCurrentView) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (null != timeCurrentView) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(msecs));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (null != message) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback state, returning whether anything changed so onPostExecute can redraw.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Snapshots the field once so onStop clearing cacheService during the loop does not
            // affect this run.
            final AudioCacheService cacheService = Podcast686.this.cacheService;
            boolean selfCached;
            boolean changed = false;
            if (null != playlist && null != cacheService) {
                // With external storage unavailable no cached file can be confirmed, so every
                // pinned or downloaded record below is reset.
                boolean cacheOnExternal = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (null != audioService) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // now-playing item.
                    AudioItem nowPlaying = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentTrack = false;
                    int trackCount = playlist.size();
                    // The loop checks isCancelled() on every track, so onStop's cancel ends it
                    // early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (null != track) {
                            final String uri = track.uri;
                            isCurrentTrack = track.isSameAs(nowPlaying);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned record keeps its pin only if its file still exists on
                                // external storage.
                                if (cacheItem.pinned) {
                                    selfCached = false;
                                    if (cacheOnExternal) {
                                        if (null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String fileUri = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(fileUri);
                                            if (null != file && file.exists()) {
                                                selfCached = true;
                                            }
                                        }
                                    }

                                    if (!selfCached) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    selfCached = false;
                                    if (cacheOnExternal) {
                                        if (null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String fileUri = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(fileUri);
                                            if (null != file && file.exists()) {
                                                selfCached = true;
                                            }
                                        }
                                    }

                                    if (selfCached) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued downloads are resumed when downloading is allowed, but
                                // only for remote, non-live tracks.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    // Track is queued, continue downloading it
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing now is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        // Track is playing streamed version
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Track is playing downloaded copy
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback marks are
                    // left as they are.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (null != track) {
                            final String uri = track.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    selfCached = false;
                                    if (cacheOnExternal) {
                                        if (null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String fileUri = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(fileUri);
                                            if (null != file && file.exists()) {
                                                selfCached = true;
                                            }
                                        }
                                    }

                                    if (!selfCached) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    selfCached = false;
                                    if (cacheOnExternal) {
                                        if (null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String fileUri = cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(fileUri);
                                            if (null != file && file.exists()) {
                                                selfCached = true;
                                            }
                                        }
                                    }

                                    if (selfCached) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (null != playlist) {
                    AudioCacheService tempCache = cacheService;
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean statusChanged = (Boolean) result;
            if (!this.isCancelled()) {
                if (statusChanged) {
                    if (null != recyclerView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
