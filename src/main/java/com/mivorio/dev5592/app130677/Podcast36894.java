/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService manages cached files. A playlist
 * manager service loads, expands and saves the list as Podcast36894_playlist.json. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so every service call here has to tolerate a null audioService or
 * cacheService. The playlist field is shared by the list adapter, the services and the background
 * CacheUpdateTask, and is swapped whenever the manager broadcasts a loaded or expanded list.
 * Deferred auto-play runs from whichever of the service connection or the adapter refresh first
 * finds both playlist and service present.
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

/**
 * Acts as its own click, context-menu and adapter listener. Row taps open the episode screen,
 * while the context menu, dialogs and transport buttons route through the overridden callbacks
 * below.
 */
public class Podcast36894 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Local broadcast receivers. Each one is created and registered in onStart only when null, and
     * onStop unregisters it and resets it to null, so a start/stop cycle never registers one
     * twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private Podcast36894.AudioServiceReceiver audioReceiver;
    private Podcast36894.SetRingtoneReceiver ringtoneReceiver;
    private Podcast36894.PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager obtained in onCreate and used for every receiver registration, so the
     * receivers only see broadcasts sent in-process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound is set once the cache connection reports in; requested is set as soon as bindService
     * is issued. onStop unbinds when either is true, so a bind still pending at stop is released
     * too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Latest cache reconciliation task. A new one starts on each service connection and on cache
     * LOADED broadcasts, and onStop cancels whichever is current.
     */
    private Podcast36894.CacheUpdateTask cacheUpdateTask;
    private CacheStatusSource cacheInfoTask;
    /**
     * Starts at -1 and is filled by onCreate with AppUtils.getAccentColor. It is later passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int artResId;
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Pending ringtone request, kept across the rationale dialog, the system permission prompt and
     * the write-settings screen. Code 1 means ringtone, 2 notification and 3 alarm, with the track
     * index stored beside it. Both are -1 when nothing is pending and are reset to -1 once the
     * request ends.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed and
     * reset once the playlist and the audio service are both available.
     */
    private int autoPlayTrack;
    /**
     * When true and no auto-play index is set, track 0 starts once the service is idle. It is
     * cleared after it has been acted on.
     */
    private boolean refreshPending;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation;
    private int toolbarColor;
    private Toast toast;
    /**
     * True while the track info dialog (id 2) should be up. It is saved in instance state so the
     * dialog content survives recreation, and cleared by the dialog's OK button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Text sections of the track info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * them and onPrepareDialog renders them; an empty or null section hides its heading, rule and
     * text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured from the live ScrollView on save
     * and reapplied after the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Metadata fetch currently running for the info dialog. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched. It is parcelled into instance state, and its presence in
     * onCreate forces the playlist load to use a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * URI compared against by isNewBadHtml. A live stream whose URI equals it skips the metadata
     * download and shows its info with an empty result. It is restored from and saved to instance
     * state.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * The refresh action item, kept so its spinner can be expanded or collapsed. It is null before
     * the menu is built or when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner later. It is saved in instance state.
     */
    private boolean progressWhenReady;
    private boolean shareEnabled;
    /**
     * Whether the share action is pinned to the toolbar, and whether the refresh action stays in
     * the menu. needRefreshAction is set for expandable playlists in onCreate and saved across
     * recreation.
     */
    private boolean showShareAction;
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a list the playlist manager must expand. It chooses
     * between an async load and a synchronous build in onCreate, and gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    private int lastKnownPosition;
    private int lastKnownDuration;
    /**
     * Audio connection flags, paired like the cache ones. The requested flag prevents a second
     * bindService while the first is still pending.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * Gate context-menu groups 1 to 3; while false, those ringtone, notification and alarm choices
     * do nothing. The constructor sets all three false.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    /**
     * Last text put in the title view, typically an error from the audio service, kept for
     * instance state.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Each titleBlinker tick applies this flag to the current-time view and then inverts it, so
     * the view alternates between visible and invisible.
     */
    private boolean titleBlinkVisible;
    private BlinkTimer titleBlinker;
    /**
     * Handler bound to the looper of the thread that constructs the activity. It moves dialog work
     * from info callbacks onto that thread.
     */
    private final Handler mainHandler;
    /**
     * Self-rescheduling seek bar updater, built in the constructor.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Static switch read by the context menu. When false, the download and download-and-play items
     * are left out for remote tracks.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared helper behind isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast36894_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the -1 sentinels and builds the two service connections, the blink callback and the
     * progress updater. All of them are inner objects that reach this activity's fields directly.
     */
    public Podcast36894() {
        this.artResId = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.toast = null;
        this.lastKnownPosition = -536870913;
        this.lastKnownDuration = -536870913;
        this.serviceBound = false;
        this.serviceStartRequested = false;
        this.canSetRingtone = false;
        this.canSetNotification = false;
        this.canSetAlarm = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.titleBlinkVisible = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, reconciles playlists with the service, starts a cache reconciliation, runs
        // any deferred auto-play and then refreshes the menu.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is assumed to be a ServiceBinder whose serviceReference yields the
                // AudioService.
                Podcast36894.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Podcast36894.this.serviceBound = true;
                if(Podcast36894.this.playlist != null && Podcast36894.this.audioService != null) {
                    // Three cases arise. If the service holds a non-empty list of the same
                    // playlist, the activity adopts the service's instance so both share one
                    // current index and state. If the service holds nothing, it receives this
                    // list. If it holds a different non-empty playlist, that list is left alone
                    // and the activity keeps its own.
                    Playlist srcPlaylist = Podcast36894.this.audioService.getPlaylist();
                    if(srcPlaylist != null && srcPlaylist.size() != 0) {
                        if(Podcast36894.this.playlist.isSamePlaylist(srcPlaylist)) {
                            Podcast36894.this.playlist = srcPlaylist;
                            Podcast36894.this.audioService.playerType = 2;
                            Podcast36894.this.audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)Podcast36894.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(srcPlaylist);
                            }
                        }
                    } else {
                        Podcast36894.this.audioService.setPlaylist(Podcast36894.this.playlist);
                        Podcast36894.this.audioService.playerType = 2;
                        Podcast36894.this.audioService.setActive(true);
                    }

                    // Reconciles cache records now that the service can say which track is
                    // playing.
                    Podcast36894.this.cacheUpdateTask = Podcast36894.this.new CacheUpdateTask();
                    if(Podcast36894.this.cacheUpdateTask != null) {
                        Podcast36894.this.cacheUpdateTask.execute(new Void[0]);
                    }

                    // Idle means stopped, or paused on some other playlist. Example: paused on a
                    // different playlist gives idle true, so the pending track starts. Paused on
                    // this playlist gives false, so the listener's paused track is not replaced.
                    boolean serviceIdle = Podcast36894.this.audioService.isStopped() || (Podcast36894.this.audioService.isPaused()
                            && !Podcast36894.this.playlist.isSamePlaylist(Podcast36894.this.audioService.getPlaylist()));
                    // An explicit auto-play index wins over refreshPending. Both are cleared even
                    // when playback was skipped because the service was busy, so each fires at
                    // most once.
                    if(Podcast36894.this.autoPlayTrack >= 0) {
                        if(serviceIdle) {
                            Podcast36894.this.playTrackAt(Podcast36894.this.autoPlayTrack);
                        }
                        Podcast36894.this.autoPlayTrack = -1;
                        Podcast36894.this.refreshPending = false;
                    } else if(Podcast36894.this.refreshPending) {
                        if(serviceIdle) {
                            Podcast36894.this.playTrackAt(0);
                        }
                        Podcast36894.this.refreshPending = false;
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can show go-to-current-track
                // now that the service is known.
                Podcast36894.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Podcast36894.this.serviceBound = false;
            }
        };
        // Cache connection: points the service at its cache files, hands it to the adapter for
        // per-row status and reconciles the records.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Podcast36894.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Podcast36894.this.cacheBound = true;
                // Sets audio_cache.dat as the current file and loads Podcast36894_cache.dat.
                // onStart repeats the same pair when already bound, and finished loads come back
                // as LOADED broadcasts.
                Podcast36894.this.cacheService.setCurrentFile("audio_cache.dat");
                Podcast36894.this.cacheService.loadCacheFileIfNotMarked("Podcast36894_cache.dat");
                // Marks the audio service active only when it is on this activity's playlist.
                if(Podcast36894.this.audioService != null && Podcast36894.this.playlist != null && Podcast36894.this.playlist.isSamePlaylist(Podcast36894.this.audioService.getPlaylist())) {
                    Podcast36894.this.audioService.setActive(true);
                }

                PlaylistAdapter adapter = (PlaylistAdapter)Podcast36894.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCacheStatusSource(Podcast36894.this.cacheService);
                }

                Podcast36894.this.cacheUpdateTask = Podcast36894.this.new CacheUpdateTask();
                if(Podcast36894.this.cacheUpdateTask != null) {
                    Podcast36894.this.cacheUpdateTask.execute(new Void[0]);
                }

            }

            // Clears the cache bindings so rows stop querying a service that is gone. The next
            // onStart rebinds.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Podcast36894.this.cacheBound = false;
                Podcast36894.this.cacheInfoTask = null;
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast36894.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCacheStatusSource(null);
                }

            }
        };
        // Toggles the current-time view's visibility on each timer tick. It does nothing until
        // that view has been looked up.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Podcast36894.this.currentTimeView != null) {
                    if(Podcast36894.this.titleBlinkVisible) {
                        Podcast36894.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Podcast36894.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Podcast36894.this.titleBlinkVisible = !Podcast36894.this.titleBlinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            // Looks the time view up lazily, because onStop drops view references.
            private void updateCurrentTime(String currentTimeString) {
                if(currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }

                if(currentTimeView != null) {
                    currentTimeView.setText(currentTimeString);
                }

            }

            @Override
            public final void run() {
                // Without a service or a seek bar it does nothing, and it does not reschedule
                // itself either.
                if(audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's no-position value. It still reaches setProgress, but the
                    // label shows 0:00 instead of a formatted -1.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        updateCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        updateCurrentTime("0:00");
                    }

                    // Reposts itself every 1000 ms only while playing, so the loop ends on its own
                    // once playback pauses or stops.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code.
     * onContextItemSelected draws that code fresh from RequestCodes.next(), so each
     * download-and-play gets its own pending intent instead of matching an earlier one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the playlist manager's preference prefix and a non-empty title.
     * It also nests a PendingIntent that asks the playlist manager to load
     * Podcast36894_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast36894_PlaylistManager.getPreferencePrefix());
        if(trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast36894_PlaylistManager.createLoadIntent(context, "Podcast36894_playlist.json");
        // A fresh request code keeps this load PendingIntent distinct from others built the same
        // way.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds the share text for a track: the title, optional details in parentheses, then the URI,
     * all wrapped in the listening_to string. Details are album, artist and formatted date, in
     * that order, comma-separated, each only when non-empty. Example: title "Intro", no album,
     * artist "X" and no date give "Intro (X) " plus the URI. With no title only the URI is used,
     * and a null track gives an empty label inside listening_to.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackLabel = "";
        if(track != null) {
            trackLabel = track.title;
            if(trackLabel != null && trackLabel.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    String label = trackLabel + " (";
                    if(hasAlbum) {
                        label = label + album;
                        if(hasArtist) {
                            label = label + ", " + artist;
                        }

                        if(hasYear) {
                            // The date string is parsed by DateParser and rendered for the device
                            // locale as an abbreviated date. All three branches use the same
                            // formatting.
                            Date yearDate = DateParser.parse(year);
                            label = label + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasArtist) {
                        label = label + artist;
                        if(hasYear) {
                            Date yearDate = DateParser.parse(year);
                            label = label + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        Date yearDate = DateParser.parse(year);
                        label = label + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    label = label + ")";
                    trackLabel = label;
                }

                // trackLabel is non-empty whenever this branch is reached, so a space always
                // separates the title part from the URI.
                if(trackLabel.length() > 0) {
                    trackLabel = trackLabel + " ";
                }

                trackLabel = trackLabel + track.uri;
            } else {
                trackLabel = track.uri;
                if(trackLabel == null || trackLabel.length() <= 0) {
                    trackLabel = "";
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackLabel});
    }

    /**
     * Performs a ringtone, notification or alarm assignment once permission to write external
     * storage is held. If the permission is already granted, it acts immediately and clears the
     * pending state. Otherwise it asks, through a rationale dialog when the platform says one
     * should be shown or directly, and onRequestPermissionsResult finishes with the stored track
     * index.
     */
    private void requestPermissionAndSet(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                android.content.DialogInterface.OnClickListener confirmClickListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Negative, cancel and any unexpected button clear the pending request;
                        // only positive continues to the system prompt.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast36894.this.permissionRequestCode = -1;
                                Podcast36894.this.permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored field rather than the parameter, so it uses
                                // whatever request is pending when the button is pressed.
                                ActivityCompat.requestPermissions(Podcast36894.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast36894.this.permissionRequestCode);
                                break;
                            default:
                                Podcast36894.this.permissionRequestCode = -1;
                                Podcast36894.this.permissionTrackIndex = -1;
                        }

                    }
                };
                android.content.DialogInterface.OnCancelListener cancelClickListener = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast36894.this.permissionRequestCode = -1;
                        Podcast36894.this.permissionTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, confirmClickListener, cancelClickListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes are translated to RingtoneManager types here, because
            // setRingtoneForTrack only accepts those constants.
            switch(requestCode) {
                case 1:
                    this.setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load Podcast36894_playlist.json, passing a maximum age
     * in milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers an expansion instead.
     */
    private void loadPlaylist(long maxLoadAge) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.action.LOAD", null, this, Podcast36894_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast36894_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        this.startService(loadIntent);
    }

    /**
     * Fills the track info fields from an item and an optional stream metadata result, then shows
     * dialog 2. infoTask and pendingItem are cleared at once, so a recreation after this point
     * does not restart the fetch. The dialog work is posted to mainHandler so it runs on the
     * handler's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog so the next showDialog(3) builds a fresh one.
                    Podcast36894.this.removeDialog(3);
                    String shoutcastInfo;
                    // An empty result is recognised by identity with DownloadResult.empty(). In
                    // that case only the item's title is shown and the stream section stays empty.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is appended below the item title, after two
                        // line separators.
                        if (result.getSongTitle().length() > 0) {
                            Podcast36894.this.trackTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            Podcast36894.this.trackTitle = item.title;
                        }

                        // Any non-zero status counts as online. The listener, peak, maximum and
                        // bitrate lines follow, one per line.
                        String onlineStatus = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String formattedResult = getString(R.string.metadata_current_listeners, new Object[] { result.currentListeners, result.uniqueListeners });
                        String peakListeners = getString(R.string.metadata_peak_listeners, new Object[] { result.peakListeners });
                        String maxListeners = getString(R.string.metadata_max_listeners, new Object[] { result.maxListeners });
                        String bitrate = getString(R.string.metadata_bitrate, new Object[] { result.bitrate });
                        StringBuilder builder = new StringBuilder();
                        builder.append(onlineStatus);
                        builder.append(newLine);
                        builder.append(formattedResult);
                        builder.append(newLine);
                        builder.append(peakListeners);
                        builder.append(newLine);
                        builder.append(maxListeners);
                        builder.append(newLine);
                        builder.append(bitrate);
                        shoutcastInfo = builder.toString();
                    } else {
                        Podcast36894.this.trackTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Podcast36894.this.trackShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of info.
                    Podcast36894.this.trackArtist = "";
                    Podcast36894.this.trackAlbum = "";
                    Podcast36894.this.trackYear = "";
                    Podcast36894.this.trackDescription = item.description;

                    // New info starts at the top; the saved offset only restores the same dialog
                    // after recreation.
                    Podcast36894.this.trackInfoScrollY = 0;
                    Podcast36894.this.showingTrackInfo = true;
                    Podcast36894.this.showDialog(2);
                    Podcast36894.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, persists the enum name
     * under REPEAT_MODE with a synchronous commit, and shows an optional message. The options menu
     * passes null, which applies the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatModeValue, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatModeValue);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatModeValue;
        }

        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatModeValue.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            // One toast is reused, so repeated taps replace its text instead of queueing several
            // toasts.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(message != null && message.length() > 0 && this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The same listener handles both buttons and tells them apart by the which code. Dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelClickListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog confirmDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelClickListener).create();
        confirmDialog.show();
    }

    /**
     * Returns false for a missing service or a null or empty name. Otherwise it asks the cache for
     * the path and checks the file on disk, so it does file I/O; the background task is its
     * caller.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only when content is non-null and differs from lastBadHtml; null content yields false.
     */
    private boolean isNewBadHtml(String content) {
        boolean different = false;
        if(content != null) {
            different = !content.equals(this.lastBadHtml);
        }

        return different;
    }

    /**
     * Asks for the system write-settings grant. Positive opens the write-settings screen for this
     * package with request code 50, and onActivityResult checks the grant and continues into the
     * storage permission step with the stored request. Any other answer clears the pending
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener confirmClickListener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast36894.this.permissionRequestCode = -1;
                        Podcast36894.this.permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        Podcast36894.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Podcast36894.this.permissionRequestCode = -1;
                        Podcast36894.this.permissionTrackIndex = -1;
                }

            }
        };
        android.content.DialogInterface.OnCancelListener cancelClickListener = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast36894.this.permissionRequestCode = -1;
                Podcast36894.this.permissionTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, confirmClickListener, cancelClickListener);
    }

    // Carries the service's current track and playback state over to a freshly loaded playlist.
    private void setBusyPlaylistFromService(Playlist serviceBusyPlaylist) {
        // Does nothing unless both the service and the new playlist exist.
        if(this.audioService != null && serviceBusyPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Playlist.ensureInitialized runs before the playlists are compared.
                Playlist.ensureInitialized();
                // When the service's list matches the activity's current list, the index repair is
                // skipped and only the playback state is carried over.
                if(!servicePlaylist.matches(this.playlist)) {
                    // A service playing an unrelated playlist is left untouched: the method
                    // returns before handing the new list to the service.
                    if(!servicePlaylist.isSamePlaylist(serviceBusyPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by URI. Example: the service plays index 4 and the
                    // new list has two episodes inserted at the top, so the lookup yields 6.
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if(currentTrack != null) {
                            trackIndex = serviceBusyPlaylist.indexOf(currentTrack);
                            if(trackIndex == -1) {
                                trackIndex = serviceBusyPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if(serviceBusyPlaylist.isValidIndex(trackIndex)) {
                        serviceBusyPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                serviceBusyPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // The new list replaces the service's list in every case that reaches here, including
            // a service that had no playlist.
            this.audioService.setPlaylist(serviceBusyPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for instance state and shows it in the track title view. The view is looked
     * up again when its reference has been dropped.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts a track: sets it as current, pushes the playlist to the service and sends a play
     * intent with the track index. recyclerView must exist. With no adapter item at that position
     * or no bound service nothing is sent, though the playlist index still moves.
     */
    private void playTrackAt(int itemPosition) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(itemPosition);
        }

        AudioItem selectedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            selectedTrack = adapter.getItem(itemPosition);
        }

        if(selectedTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", itemPosition);
            // When the cache holds saved progress of zero or more for the URI, it is sent as
            // SEEK_TO so playback resumes there. A negative value sends no seek.
            if(this.cacheService != null) {
                String fromUri = selectedTrack.uri;
                int position = this.cacheService.getProgress(fromUri);
                if(position >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
                }
            }

            this.startService(playIntent);
            // Forces the next status update to look the title view up again.
            this.titleView = null;
            // Binds with the same intent if no connection exists yet, and marks the request so
            // onStart does not bind a second time.
            if(!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Hands a track to SetRingtoneService as the given RingtoneManager type, after checks in this
     * order: external storage mounted, playlist present, index valid, not a live stream, and, for
     * the phone ringtone only, a device with a cell radio. Each failed check shows its own long
     * toast, and the service's answer comes back to SetRingtoneReceiver.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem track;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.getItem(trackIndex);
                } else {
                    track = null;
                }

                if(track != null) {
                    if(track.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names. 3 and any other value
     * throw IllegalArgumentException, so callers must pass the RingtoneManager constants, not the
     * 1 to 3 request codes.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
        }

        return this.getString(nameResId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild. It prepares an empty playlist shell with this list's name, manual
     * source, the current shuffle mode, repeat off and the episode screen as detail activity, and
     * publishes it to the manager. It then asks the manager service to fill the shell from the
     * four track resource arrays and save it. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast36894_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast36894/podcast_playlist_29";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast36894_Episode";
        Playlist playlist = playlistExpander.build();
        // The shell is published before the service starts, because the intent itself carries only
        // resource ids and the file name.
        Podcast36894_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36894_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36894_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36894_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36894_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast36894_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list: it creates the adapter on first use and otherwise
     * swaps in the playlist and any cache service. It then restores the saved scroll row and runs
     * a deferred auto-play the same way the audio connection does.
     */
    private void refreshAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast36894));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if(this.cacheService != null) {
                        adapter.setCacheStatusSource(this.cacheService);
                    }
                }
            }

            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads as stopped, or paused while on
                    // another playlist.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With nothing pending it returns early and skips the reset below.
                    if(!this.refreshPending) {
                        return;
                    }

                    boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                        this.playTrackAt(0);
                    }
                }

                this.refreshPending = false;
            }
        }

    }

    /**
     * Takes the shuffle mode from the activity's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex stored in this activity's private preferences, or row 0 when none
     * was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also saves the playback state name and the current index. commit writes synchronously before
     * this returns.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings grant, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as having a radio.
     */
    private boolean hasCellRadio() {
        TelephonyManager teleMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a cell radio.
        return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets a flag that
     * onCreateOptionsMenu turns into the spinner later.
     */
    private void showRefreshSpinner() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Collapses the spinner if it is shown and cancels any deferred request.
     */
    private void hideRefreshSpinner() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to write the activity's playlist to Podcast36894_playlist.json.
     * The list is handed over through setCurrentPlaylist because the intent names only the file,
     * so that call must come before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.action.SAVE", null, this, Podcast36894_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast36894_playlist.json");
        Podcast36894_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Negative positions are ignored. The episode screen gets the index under TRACK_INDEX and
     * works from the list the manager now holds. AdLoader may show an interstitial before the
     * launch action runs.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            Intent intent = new Intent(this, Podcast36894_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast36894_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
        }

    }

    /**
     * Builds the per-track menu. Each item uses its group id as the action code and the track
     * position as its item id, which onContextItemSelected decodes. Remote tracks not yet
     * downloaded get download, cancel and stream choices; local or downloaded tracks get play and
     * delete. Pause, stop and rewind depend on playback, and share appears while enabled. Without
     * a cache service only the header and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.cacheService != null) {
                boolean playing;
                // This branch needs a non-null, remote, non-local track that the cache does not
                // report as downloaded.
                if(track != null && track.isRemote() && !track.isLocalFile() && !this.cacheService.isDownloaded(track.uri)) {
                    if(downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. Download-and-play is also withheld while the track is
                        // streaming.
                        boolean canDownload = this.cacheService != null && (downloadState = this.cacheService.getState(track.uri)) != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                        if(canDownload) {
                            if(this.cacheService.getState(track.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    boolean canCancelDownload = this.cacheService != null && this.cacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING;
                    if(canCancelDownload) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.cacheService != null && (streamState = this.cacheService.getState(track.uri)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if(canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // Playing here means the service is on this playlist and this row is its
                    // current index, whatever the player's actual state.
                    playing = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if(playing && this.audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while playing or paused, and rewind when the position is
                    // past 0. For any other row, rewind appears only if the cache remembers
                    // progress for it.
                    if(playing && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    playing = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    // This branch reads the playlist's recorded playback state rather than asking
                    // the service.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered unless this very row is playing.
                    if(!playing || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if(playing) {
                        // Pause is offered while Playing or Preparing, and stop in any state but
                        // Stopped.
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    if(track != null && this.cacheService.isDownloaded(track.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now present and a request
     * is pending, the flow moves on to the storage permission; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestPermissionAndSet(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents and need it
     * bound. Previous and next go to the service only when it is on this playlist; otherwise they
     * move the activity's own current index and redraw the list. Shuffle toggles the activity's
     * playlist mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            Intent intent;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The service is given this playlist first, so the index below refers to this
                    // list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast36894");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.RepeatMode mode;
                if(id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    String message;
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = this.getString(R.string.audio_shuffle_is_off);
                    }

                    if(this.playlist != null) {
                        this.playlist.shuffleMode = shuffleMode;
                    }

                    if(this.toast == null) {
                        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }

                    this.toast.setText(message);
                    this.toast.show();
                } else if(id == R.id.indicator_repeat) {
                    // A missing playlist or mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Decodes a context menu choice: the item id is the track position and the group id the
     * action, as set in onCreateItemContextMenu. Groups 5 and 7 to 10, unknown groups and an item
     * id of -1 go to super. Handled groups return true even when their preconditions stop them
     * from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            Intent downloadIntent;
            switch(groupId) {
                case 1:
                    if(this.canSetRingtone) {
                        // The write-settings grant comes first. With it, the storage permission
                        // step follows; without it, the settings screen is shown and the flow
                        // resumes through onActivityResult.
                        if(this.canWriteSettings()) {
                            this.requestPermissionAndSet(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.canSetNotification) {
                        if(this.canWriteSettings()) {
                            this.requestPermissionAndSet(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.canSetAlarm) {
                        if(this.canWriteSettings()) {
                            this.requestPermissionAndSet(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            AudioItem sharedTrack = this.playlist.getItem(index);
                            if(sharedTrack != null) {
                                String trackLabel = this.buildTrackLabel(sharedTrack);
                                // Falls back to a generic listening_to text with the app name when
                                // the track produced no label.
                                if(trackLabel.length() == 0) {
                                    trackLabel = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.artResId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoTrack = this.playlist.getItem(index);
                        if(infoTrack != null) {
                            // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                            // metadata fetch for this pending item.
                            this.pendingItem = infoTrack;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 11:
                    if(this.playlist != null) {
                        AudioItem shouldPlay = this.playlist.getItem(index);
                        // Only remote, non-live tracks can be downloaded.
                        if(shouldPlay != null && shouldPlay.isRemote() && !shouldPlay.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = createPlayPendingIntent(this, this.playlist, index, shouldPlay.title, requestCode);
                            if(playPendingIntent != null) {
                                if(this.cacheService != null) {
                                    // The bound cache service receives the play PendingIntent as
                                    // its completion callback. When the service is not bound, the
                                    // same request goes out as a DOWNLOAD intent with AUTOPLAY set
                                    // and the PendingIntent attached.
                                    this.cacheService.startDownload(shouldPlay.uri, false, true, playPendingIntent);
                                } else {
                                    downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", shouldPlay.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast36894");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadTrack = this.playlist.getItem(index);
                        if(downloadTrack != null && downloadTrack.isRemote() && !downloadTrack.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(downloadTrack.uri, false);
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", downloadTrack.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem cancelTrack = this.playlist.getItem(index);
                        if(cancelTrack != null) {
                            this.cacheService.cancelDownload(cancelTrack.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast36894");
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently playing; for
                    // other rows the choice is consumed without effect.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        Intent resetIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(resetIntent);
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean rewound = false;
                        // For the current track the service seeks to 0 and the saved progress is
                        // zeroed. For other rows only the saved progress is zeroed, which needs
                        // the cache service. The list is redrawn only when something was reset.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                String trackUri = this.playlist.getUri(index);
                                this.cacheService.setProgress(trackUri, 0);
                            }

                            rewound = true;
                        } else if(this.cacheService != null) {
                            String trackUri = this.playlist.getUri(index);
                            this.cacheService.setProgress(trackUri, 0);
                            rewound = true;
                        }

                        if(rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteTrack = this.playlist.getItem(index);
                        if(deleteTrack != null) {
                            // Deletes through the bound cache service when available, otherwise
                            // through a DELETE intent. The result arrives as a DELETED broadcast.
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(deleteTrack.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", deleteTrack.uri);
                                this.startService(intent);
                            }
                        }
                    }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved dialog and menu state, and picks the playlist source. When
     * the manager is idle, an expandable list is loaded asynchronously from the saved file, while
     * a fixed list is built here from the resource arrays and shown at once. When the manager is
     * already loading, the activity waits for its broadcast and shows the spinner if an expansion
     * is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast36894_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means not yet set, and the accent color lookup replaces it.
        if(this.artResId == -1) {
            this.artResId = AppUtils.getAccentColor(this);
        }

        boolean restoring = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was interrupted, which later forces a fresh
            // playlist load.
            if(this.pendingItem != null) {
                restoring = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the restored error text in the title view straight away.
            if(this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = this.getIntent();
        if(startingIntent != null && savedInstanceState == null) {
            // The auto-play index is read only on a fresh launch, so a rotation does not replay
            // it.
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        if(!Podcast36894_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36894_track_types, R.array.Podcast36894_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A dialog that was being shown or fetched lowers the
                // limit to 0.
                long maxAge = 86400000L;
                if(this.showingTrackInfo || restoring) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast36894/podcast_playlist_29";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Podcast36894_track_files, R.array.Podcast36894_track_titles, R.array.Podcast36894_track_descriptions, R.array.Podcast36894_track_types);
                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast36894_Episode";
                this.playlist = loadedExpander.build();
                this.refreshAdapter();
            }
        } else {
            // On recreation the saved expandable and refresh flags are kept; only a fresh launch
            // recomputes them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36894_track_types, R.array.Podcast36894_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Podcast36894_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are created once per id and filled in each time they are shown. Id 2 is the
     * track info dialog, whose inflated view is kept for onPrepareDialog. Id 3 is the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast36894.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast36894.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog also cancels the fetch and removes the
                        // dialog so it is rebuilt next time. Without a running task the cancel
                        // only dismisses it.
                        if(Podcast36894.this.infoTask != null) {
                            Podcast36894.this.infoTask.cancel(true);
                            Podcast36894.this.infoTask = null;
                            Podcast36894.this.pendingItem = null;
                            Podcast36894.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the list menu and, when enabled, keeps share as an always-visible toolbar icon. The
     * refresh item is kept only when needRefreshAction is set, and its spinner starts if one was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops references; onStop has already unbound the services and
     * unregistered the receivers.
     */
    @Override
    public void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items it consumes return true; the rest fall back to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Go-to-current-track needs the service to be on this playlist and a current index
                // to exist; otherwise a toast says there is none.
                if(this.playlist != null && this.audioService != null) {
                    boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int trackIndex = this.playlist.getCurrentIndex();
                    if(playing && trackIndex != -1) {
                        intent = new Intent(this, Podcast36894_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast36894_PlaylistManager.setCurrentPlaylist(this.playlist);
                    }
                }

                if(intent != null) {
                    this.startActivity(intent);
                    break;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved first so the rebuilt list can scroll back to it.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast36894");
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are reported as not handled.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String trackLabel = "";
                // Share text comes from the active service's now-playing text, ignoring the
                // no_track placeholder, followed by the current item's URI. Without an active
                // service it comes from the playlist's current item. If both give nothing, the
                // app-name fallback is used.
                if(this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if(currentTrack != null) {
                        if(trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }

                        trackLabel = trackLabel + currentTrack.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackLabel = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                if(trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.artResId)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackLabel);
                this.startActivity(intent);
                break;
            // The shuffle items set the mode and still report false, so super also receives them.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                if(this.playlist != null) {
                    this.playlist.shuffleMode = sequential;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                if(this.playlist != null) {
                    this.playlist.shuffleMode = shuffle;
                }
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll row, playback state and current track whenever the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each show. For id 3 it starts the right metadata fetch for
     * the pending item. For id 2 it writes each saved text section into the inflated view and
     * hides the empty ones.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id != 2) {
            if(id == 3) {
                final AudioItem gettingInfoFor = this.pendingItem;
                if(gettingInfoFor != null) {
                    // Live streams use a Downloader on the URI, unless that URI equals
                    // lastBadHtml; then the info is shown at once with an empty result.
                    if(gettingInfoFor.type.isLiveStream()) {
                        if(this.isNewBadHtml(gettingInfoFor.uri)) {
                            this.pendingItem = gettingInfoFor;
                            Downloader.DownloadListener metadataCallback = new Podcast36894TrackInfoDownloadListener(this, gettingInfoFor);
                            Downloader metadataTask = new Downloader(metadataCallback);
                            this.infoTask = metadataTask;
                            metadataTask.execute(new String[]{gettingInfoFor.uri});
                            return;
                        }

                        this.showTrackInfo(gettingInfoFor, DownloadResult.empty());
                        return;
                    }

                    this.pendingItem = gettingInfoFor;
                    TrackInfoTask.Listener infoCallback = new Podcast36894TrackInfoLoadedCallback(this, gettingInfoFor);
                    // Asset tracks are read through an AssetFileDescriptor; any other track is
                    // fetched by URI with RemoteInfoTask.
                    if(gettingInfoFor.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        this.infoTask = assetTask;
                        try {
                            String assetPath = gettingInfoFor.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path. Example:
                            // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            if(audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor assetDescriptor = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException loadError) {
                            loadError.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast36894.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                    this.infoTask = remoteTask;
                    remoteTask.execute(new String[]{gettingInfoFor.uri});
                    return;
                }

                // With no pending item there is nothing to fetch. The removal is posted, so it
                // runs after this prepare call has returned.
                if(this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast36894.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                String titleText = "";
                if(this.trackTitle != null) {
                    titleText = this.trackTitle;
                }

                // An empty saved title is replaced by the track_has_no_title text.
                if(titleText == null || titleText.length() == 0) {
                    titleText = this.getString(R.string.track_has_no_title);
                }

                textView.setText(titleText);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist != null && this.trackArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear != null && this.trackYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription != null && this.trackDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posted so the offset is applied after the new description has been laid
                        // out; before that, the ScrollView has no scroll range to apply it to.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

            return;
        }

    }

    /**
     * Go-to-current-track is visible only when the service is on this playlist and the playlist
     * has a current index, the same test the menu handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean visible = false;
            if(this.playlist != null && this.audioService != null) {
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if(playing && currentTrack != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 perform the stored assignment only when the first result is granted; a denial
     * does nothing. The pending request is cleared afterwards in every case, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForTrack(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForTrack(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForTrack(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For expandable lists, re-syncs with the manager's saved status: EXPANDED triggers a new
     * expansion, SAVED a load with the one-day limit, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast36894_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads, so a key renamed on only one side loses that value on
     * recreation. The dialog's scroll offset is read from the live view only while the dialog is
     * showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Rebinds what onStop released. The audio service is only bound, with a START intent. The
     * cache service is also started, so it keeps running apart from the binding, and is bound with
     * BIND_IMPORTANT; if already bound, it just reloads its files. The four receivers are then
     * registered for cache, audio, ringtone and playlist manager broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The requested flag keeps a second bind from being issued while the first connection is
        // still pending.
        if(!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.cacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.loadCacheFileIfNotMarked("Podcast36894_cache.dat");
        }

        IntentFilter broadcastFilter;
        if(this.cacheReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, broadcastFilter);
            }
        }

        if(this.audioReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, broadcastFilter);
            }
        }

        if(this.playlistReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, broadcastFilter);
            }
        }

    }

    /**
     * Releases in a fixed order: save the playlist unless the manager is already saving, cancel
     * reconciliation, unbind audio, detach the adapter from the cache, ask the cache to save
     * before its reference is cleared, unbind it, unregister the receivers, then drop view
     * references and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(this.playlistExpandable && !Podcast36894_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Also unbinds when only a bind was requested, so a connection still pending at stop is
        // released.
        if(this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Must run before cacheService is set to null below.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if(this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int vibrantSwatch) {
        // -1 means no swatch, so the previous color is kept.
        if(swatch != -1) {
            this.toolbarColor = swatch;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the activity's playlist
     * with repeat OFF and the previous shuffle mode, takes over the service's current track and
     * state, refreshes the list and is pushed to the service when allowed. A list that could not
     * be loaded triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced. The service gets the new
                // list only if the service exists and has no list or is on this same playlist.
                if(Podcast36894.this.audioService == null || Podcast36894.this.audioService.getPlaylist() != null && !Podcast36894.this.audioService.getPlaylist().isSamePlaylist(Podcast36894.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the old list's shuffle mode carries
                // over.
                Playlist.ShuffleMode shuffleMode = Podcast36894.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast36894_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Podcast36894.this.playlist = loadedPlaylist;
                    Podcast36894.this.playlist.repeatMode = repeatMode;
                    Podcast36894.this.playlist.shuffleMode = shuffleMode;
                    Podcast36894.this.setBusyPlaylistFromService(Podcast36894.this.playlist);
                    Podcast36894.this.refreshAdapter();
                    // A loaded list is written back to the file at once. The expanded branch below
                    // has no save, and expandPlaylist's request already sets SAVE_AFTER_EXPANDING.
                    Podcast36894.this.savePlaylist();
                    if(updateService) {
                        Podcast36894.this.audioService.setPlaylist(Podcast36894.this.playlist);
                        Podcast36894.this.audioService.playerType = 2;
                    }

                    Podcast36894.this.supportInvalidateOptionsMenu();
                }
            } else {
                String status;
                if("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Podcast36894.this.expandPlaylist();
                } else if("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if(Podcast36894.this.audioService == null || Podcast36894.this.audioService.getPlaylist() != null && !Podcast36894.this.audioService.getPlaylist().isSamePlaylist(Podcast36894.this.playlist)) {
                        updateService = false;
                    }

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = Podcast36894.this.getShuffleMode();
                    Playlist expandedPlaylist = Podcast36894_PlaylistManager.getCurrentPlaylist();
                    if(expandedPlaylist != null) {
                        Podcast36894.this.playlist = expandedPlaylist;
                        Podcast36894.this.playlist.repeatMode = repeatMode;
                        Podcast36894.this.playlist.shuffleMode = shuffleMode;
                        Podcast36894.this.setBusyPlaylistFromService(Podcast36894.this.playlist);
                        Podcast36894.this.refreshAdapter();
                        if(updateService) {
                            Podcast36894.this.audioService.setPlaylist(Podcast36894.this.playlist);
                            Podcast36894.this.audioService.playerType = 2;
                        }

                        Podcast36894.this.supportInvalidateOptionsMenu();
                    }

                    Podcast36894.this.hideRefreshSpinner();
                } else if("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    ;
                } else if("com.mivorio.dev5592.app130677.Podcast36894.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra is parsed with valueOf, which throws
                    // IllegalArgumentException for a name that is not a PlaylistStatus constant. A
                    // missing extra is ignored.
                    status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch(playlistStatus) {
                            case ERROR_EXPANDING:
                                Podcast36894.this.hideRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the list, and deletion of a track in this
     * playlist shows a toast. Loads of either cache file start a new reconciliation and redraw,
     * errors show the service's message, and cancellations are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast36894.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if(!"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                        String deletedUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                        if(deletedUri != null && deletedUri.length() > 0 && Podcast36894.this.playlist != null) {
                            int trackIndex = Podcast36894.this.playlist.indexOfUri(deletedUri);
                            if(trackIndex != -1) {
                                Toast.makeText(Podcast36894.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                        String loadedFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                        // Only the two files this activity asks the cache to load, audio_cache.dat
                        // and Podcast36894_cache.dat, trigger a reconciliation.
                        if(loadedFile != null && (loadedFile.equals("audio_cache.dat") || loadedFile.equals("Podcast36894_cache.dat"))) {
                            Podcast36894.this.cacheUpdateTask = Podcast36894.this.new CacheUpdateTask();
                            if(Podcast36894.this.cacheUpdateTask != null) {
                                Podcast36894.this.cacheUpdateTask.execute(new Void[0]);
                            }

                            RecyclerView.Adapter adapter = Podcast36894.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                        ;
                    } else if("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                        String statusMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                        if(statusMessage != null && statusMessage.length() > 0) {
                            Toast.makeText(Podcast36894.this, statusMessage, Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && Podcast36894.this.playlist != null) {
                        Podcast36894.this.playlist.indexOfUri(fromUri);
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service is on this playlist, so events for
     * another playlist leave this screen alone. State changes redraw the list, position changes
     * move the seek bar and time label, and errors show their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Podcast36894.this.isCurrentPlaylistPlaying()) {
                if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast36894.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Podcast36894.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                        Podcast36894.this.seekBar.setProgress(position);
                        String currentTimeStr = TimeFormatter.formatMillis(position);
                        if(Podcast36894.this.currentTimeView == null) {
                            Podcast36894.this.currentTimeView = (TextView)Podcast36894.this.findViewById(R.id.time_current);
                        }

                        if(Podcast36894.this.currentTimeView != null) {
                            Podcast36894.this.currentTimeView.setText(currentTimeStr);
                        }
                    }
                } else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    ;
                } else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Podcast36894.this.setStatusText(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache's records for every track in the playlist with the disk and the player,
     * off the UI thread. It reports whether any record changed, so onPostExecute redraws only when
     * needed. The loop checks isCancelled for each track, so onStop's cancel stops it between
     * tracks.
     */
    final class CacheUpdateTask extends AsyncTask {
        public CacheUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast36894.this.playlist;
            AudioCacheService cacheService = Podcast36894.this.cacheService;
            boolean changed = false;
            // With no playlist or no cache service nothing is checked and false is returned.
            if(currentPlaylist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean resumeQueued = StorageUtils.isDownloadAllowed();
                if(Podcast36894.this.audioService != null) {
                    boolean trackShouldBePlaying = Podcast36894.this.playlist.isSamePlaylist(Podcast36894.this.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used in place
                    // of its current item, so no row is treated as current.
                    AudioItem playingItem = trackShouldBePlaying?Podcast36894.this.audioService.getCurrentItem():AudioItem.empty();
                    int trackCount = Podcast36894.this.playlist.size();

                    for(int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem track = Podcast36894.this.playlist.getItem(index);
                        if(track != null) {
                            String fromUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(playingItem);
                            if(cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // Pinned records lose the pin when storage is unavailable or the
                                // file is gone. Downloaded, unpinned records are pinned if the
                                // file is there and reset to NONE otherwise.
                                if(cacheItem.pinned) {
                                    if(!(storageAvailable && Podcast36894.this.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && Podcast36894.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setPinned(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When downloads are allowed, queued remote non-live tracks are
                                // resumed. A track marked PLAYING or STREAMING that is not the
                                // service's current one is set to STOPPED. Example: the service
                                // moved from track 2 to track 3, so track 2's leftover PLAYING
                                // becomes STOPPED.
                                if(resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!trackShouldBePlaying || !isCurrentTrack)) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This applies even if the
                            // cache was not tracking the track before.
                            if(trackShouldBePlaying && isCurrentTrack) {
                                if(Podcast36894.this.audioService.isPlaying()) {
                                    if(Podcast36894.this.audioService.isStreaming()) {
                                        cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(Podcast36894.this.audioService.isPaused()) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run, and records that need no
                    // change skip the changed flag through continue.
                    int trackCount = Podcast36894.this.playlist.size();

                    for(int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem track = Podcast36894.this.playlist.getItem(index);
                        if(track != null) {
                            String fromUri = track.uri;
                            if(cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if(cacheItem.pinned) {
                                    if(storageAvailable && Podcast36894.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setPinned(fromUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && Podcast36894.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setPinned(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(Podcast36894.this.playlist != null) {
                AudioCacheService service = Podcast36894.this.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && Podcast36894.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast36894.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
