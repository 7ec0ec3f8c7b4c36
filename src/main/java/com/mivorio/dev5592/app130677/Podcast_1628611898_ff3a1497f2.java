/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, sharing, ringtone
 * setting and track-info dialogs through two bound services: an audio player and an audio cache.
 * The playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service, which answers with local broadcasts that PlaylistManagerReceiver turns into a
 * new playlist, a player sync and an adapter refresh. onStart starts or binds both services and
 * registers four local receivers, and onStop saves state, cancels the cache sync task, unbinds
 * both services and unregisters the receivers. The fields playlist, audioService and
 * audioCacheService are shared by the UI callbacks and by CacheSyncTask's background thread. The
 * pending request fields carry a ringtone request across the permission dialogs and the system
 * settings screen.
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
 * The activity is its own click listener and list callback, so the PlaylistAdapter it creates in
 * updateAdapter reports row clicks and context menu requests back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast_1628611898_ff3a1497f2 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Starts at -1, and onCreate fills it from AppUtils.getAccentColor only while it is still -1.
     * It is later passed to AppUtils.getActivityName to build the fallback share text when an item
     * yields no description.
     */
    int contentIconId = -1;
    private String statusText;
    private Playlist playlist;
    /**
     * Holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the write-settings screen is open, so the request can resume afterwards. -1 means nothing is
     * pending, and every outcome path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index that belongs with pendingRequestCode. It is -1 when nothing is pending,
     * and onActivityResult resumes only when both fields differ from -1.
     */
    private int pendingRequestIndex = -1;
    /**
     * When set, the first chance to play (service connection or adapter update) starts track 0,
     * but only if the player is idle. It is cleared after that single attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, read only on a fresh start
     * (no saved state). It takes precedence over pendingAutoPlay and is reset to -1 after one
     * attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * onStart overwrites this with PodcastPreferences.getDefaultPlayMode each time the activity
     * becomes visible.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;
    /**
     * True between onServiceConnected and a disconnect or onStop. Together with
     * playerBindRequested it prevents a second bindService call and tells onStop whether
     * unbindService is needed.
     */
    private boolean playerBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart and playTrack do
     * not bind twice while a connection is still pending.
     */
    private boolean playerBindRequested = false;
    private AudioService audioService;
    /**
     * Receives the audio player binding that onStart or playTrack requests. On connect it
     * reconciles the service's playlist with this one, starts a cache sync and performs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is read from the binder's serviceReference. The null check on
            // audioService below covers the case where that reference yields nothing.
            Podcast_1628611898_ff3a1497f2.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast_1628611898_ff3a1497f2.this.playerBound = true;
            // All the reconciliation needs both a local playlist and a service. Without them, only
            // the options menu is refreshed.
            if (!(Podcast_1628611898_ff3a1497f2.this.playlist == null || Podcast_1628611898_ff3a1497f2.this.audioService == null)) {
                Playlist servicePlaylist = Podcast_1628611898_ff3a1497f2.this.audioService.getPlaylist();
                // An empty service is handed this playlist. If the service already holds the same
                // playlist, this activity adopts the service's own object so that its current
                // index and playback state are shared. A different playlist in the service is left
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast_1628611898_ff3a1497f2.this.audioService.setPlaylist(Podcast_1628611898_ff3a1497f2.this.playlist);
                    Podcast_1628611898_ff3a1497f2.this.audioService.playerType = 2;
                    Podcast_1628611898_ff3a1497f2.this.audioService.setActive(true);
                } else if (Podcast_1628611898_ff3a1497f2.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Podcast_1628611898_ff3a1497f2.this.playlist = servicePlaylist;
                    Podcast_1628611898_ff3a1497f2.this.audioService.playerType = 2;
                    Podcast_1628611898_ff3a1497f2.this.audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1628611898_ff3a1497f2.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The sync task re-reads audioService, so it is started here to bring the rows'
                // cache states in line with what the player is now doing.
                Podcast_1628611898_ff3a1497f2.this.cacheTask = Podcast_1628611898_ff3a1497f2.this.new CacheSyncTask();
                if (Podcast_1628611898_ff3a1497f2.this.cacheTask != null) {
                    Podcast_1628611898_ff3a1497f2.this.cacheTask.execute(new Void[0]);
                }
                // The player counts as idle when it is stopped, or when it is paused on another
                // playlist. For example, if it is paused on this same playlist, serviceIdle is
                // false and auto-play is skipped, so the listener's paused position is kept.
                boolean serviceIdle = Podcast_1628611898_ff3a1497f2.this.audioService.isStopped() || (Podcast_1628611898_ff3a1497f2.this.audioService.isPaused()
                        && !Podcast_1628611898_ff3a1497f2.this.playlist.isSamePlaylist(Podcast_1628611898_ff3a1497f2.this.audioService.getPlaylist()));
                // A specific auto-play track wins over the generic play-first-track flag. Both
                // flags are cleared after this single attempt, so later reconnects do not replay.
                if (Podcast_1628611898_ff3a1497f2.this.autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        Podcast_1628611898_ff3a1497f2.this.playTrack(Podcast_1628611898_ff3a1497f2.this.autoPlayTrack);
                    }
                    Podcast_1628611898_ff3a1497f2.this.autoPlayTrack = -1;
                    Podcast_1628611898_ff3a1497f2.this.pendingAutoPlay = false;
                } else if (Podcast_1628611898_ff3a1497f2.this.pendingAutoPlay) {
                    if (serviceIdle) {
                        Podcast_1628611898_ff3a1497f2.this.playTrack(0);
                    }
                    Podcast_1628611898_ff3a1497f2.this.pendingAutoPlay = false;
                }
            }
            // The visibility of goto_current_track in onPrepareOptionsMenu depends on
            // audioService, so the menu is rebuilt once the service is known.
            Podcast_1628611898_ff3a1497f2.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast_1628611898_ff3a1497f2.this.playerBound = false;
        }
    };
    /**
     * cacheBound and cacheBindRequested mirror playerBound and playerBindRequested for the cache
     * service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Receives the audio cache service binding requested in onStart. On connect it selects and
     * loads the cache files, gives the adapter its cache status source and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Podcast_1628611898_ff3a1497f2.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast_1628611898_ff3a1497f2.this.cacheBound = true;
            // The shared cache file is selected first, then this activity's own cache file is
            // loaded. onStart repeats the same pair when the service is already bound.
            Podcast_1628611898_ff3a1497f2.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast_1628611898_ff3a1497f2.this.audioCacheService.loadCacheFileIfNotMarked("Podcast_1628611898_ff3a1497f2_cache.dat");
            // If the player is already on this playlist, it is marked active again now that cache
            // information is available.
            if (!(Podcast_1628611898_ff3a1497f2.this.audioService == null || Podcast_1628611898_ff3a1497f2.this.playlist == null || !Podcast_1628611898_ff3a1497f2.this.playlist.isSamePlaylist(Podcast_1628611898_ff3a1497f2.this.audioService.getPlaylist()))) {
                Podcast_1628611898_ff3a1497f2.this.audioService.setActive(true);
            }
            // Rows read download and playback states through this source. Without it the adapter
            // has no cache information to show.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1628611898_ff3a1497f2.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(Podcast_1628611898_ff3a1497f2.this.audioCacheService);
            }
            Podcast_1628611898_ff3a1497f2.this.cacheTask = Podcast_1628611898_ff3a1497f2.this.new CacheSyncTask();
            if (Podcast_1628611898_ff3a1497f2.this.cacheTask != null) {
                Podcast_1628611898_ff3a1497f2.this.cacheTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and detaches the adapter from the lost service, so rows stop
            // reading from it.
            Podcast_1628611898_ff3a1497f2.this.cacheBound = false;
            Podcast_1628611898_ff3a1497f2.this.audioCacheTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1628611898_ff3a1497f2.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };
    /**
     * The latest CacheSyncTask. It is replaced each time a sync starts, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate context menu groups 1 to 3 (ringtone, notification sound, alarm sound).
     * onContextItemSelected ignores those groups while the matching flag is false.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    /**
     * Gates the share entry (group 4) in the context menu and its handling. showShareAction
     * separately decides whether the toolbar share action is kept in onCreateOptionsMenu.
     */
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Static, so it applies to every instance. When false, the download and download-and-play
     * entries are left out of the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item exists only when needRefreshAction is true. showRefreshProgress
     * records a spinner request made before the menu was built, so onCreateOptionsMenu can show
     * the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist comes from the manager service (load or expand) instead of being built
     * straight from resource arrays. It is saved in instance state and checked in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the elapsed-time view according to blinkVisible and then flips the
     * flag, so the view alternates between visible and invisible on successive ticks.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1628611898_ff3a1497f2.this.currentTimeView != null) {
                Podcast_1628611898_ff3a1497f2.this.currentTimeView.setVisibility(Podcast_1628611898_ff3a1497f2.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1628611898_ff3a1497f2.this.blinkVisible = !Podcast_1628611898_ff3a1497f2.this.blinkVisible;
            }
        }
    });
    private final Handler mainHandler = new Handler();
    /**
     * Copies the player position into the seek bar and the elapsed-time label. A position of -1
     * means the player has none, and the label then shows 0:00. The runnable reposts itself one
     * second later only while the player is playing, so updates stop by themselves on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1628611898_ff3a1497f2.this.audioService != null && Podcast_1628611898_ff3a1497f2.this.seekBar != null) {
                int position = Podcast_1628611898_ff3a1497f2.this.audioService.getPosition();
                if (position != -1) {
                    Podcast_1628611898_ff3a1497f2.this.seekBar.setProgress(position);
                    if (Podcast_1628611898_ff3a1497f2.this.currentTimeView == null) {
                        // The time view is looked up lazily, because the field may still be null
                        // when the first update runs.
                        Podcast_1628611898_ff3a1497f2.this.currentTimeView = (TextView) Podcast_1628611898_ff3a1497f2.this.findViewById(R.id.time_current);
                    }
                    if (Podcast_1628611898_ff3a1497f2.this.currentTimeView != null) {
                        Podcast_1628611898_ff3a1497f2.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    Podcast_1628611898_ff3a1497f2.this.seekBar.setProgress(position);
                    if (Podcast_1628611898_ff3a1497f2.this.currentTimeView == null) {
                        Podcast_1628611898_ff3a1497f2.this.currentTimeView = (TextView) Podcast_1628611898_ff3a1497f2.this.findViewById(R.id.time_current);
                    }
                    if (Podcast_1628611898_ff3a1497f2.this.currentTimeView != null) {
                        Podcast_1628611898_ff3a1497f2.this.currentTimeView.setText("0:00");
                    }
                }
                if (Podcast_1628611898_ff3a1497f2.this.audioService.isPlaying()) {
                    Podcast_1628611898_ff3a1497f2.this.seekBar.postDelayed(Podcast_1628611898_ff3a1497f2.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Static, so one checker is shared by all instances. isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * True while the track-info dialog (id 2) should be showing. It is saved and restored so the
     * dialog can be rebuilt after recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * These texts feed the track-info dialog sections. onPrepareDialog hides any section whose
     * text is null or empty, and showTrackInfo sets artist, album and year to empty strings.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable so the fetch can restart after recreation, and onCreate then treats the
     * playlist as loading with a zero max age.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, which is one of Downloader, AssetInfoTask or RemoteInfoTask.
     * Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Saved under "LastBad7Html" and compared by differsFromLastBadHtml. For a live stream whose
     * uri equals this value, onPrepareDialog shows empty info at once instead of starting a
     * Downloader.
     */
    volatile String lastBadHtml;
    private TextView titleView;
    private int toolbarColor;

    private CacheStatusSource audioCacheTask;

    /**
     * Wraps the play intent in a service PendingIntent. Android treats PendingIntents with equal
     * intents and the same request code as one, and extras do not count, so the caller passes a
     * fresh code to keep each track's intent distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String description, int downloadRequestCode) {
        return PendingIntent.getService(context, downloadRequestCode, buildPlayIntent(context, playlist, trackIndex, description), 0);
    }

    /**
     * Builds the intent that tells AudioService to play trackIndex of this playlist with player
     * type 2. The playlist id, title and a PendingIntent that makes the playlist manager load the
     * saved json are attached. An empty or null description adds no TITLE extra.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String description) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1628611898_ff3a1497f2_PlaylistManager.getActionPrefix());
        if (!(description == null || description.isEmpty())) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", description);
        }
        Intent loadIntent = Podcast_1628611898_ff3a1497f2_PlaylistManager.createLoadIntent(context, "Podcast_1628611898_ff3a1497f2_playlist.json");
        // Each call takes a new request code from RequestCodes.next(), so this load PendingIntent
        // is not merged with the one created for another play intent.
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the "listening to" share text. With a title, album, artist and date present, the text
     * is title, then the album, artist and date in parentheses, then a space and the uri. For
     * example, title "Ep 1", album "Show" and no artist or date give "Ep 1 (Show) <uri>". With no
     * title, only the uri is used, or an empty string if that is missing too. A null item gives
     * the template filled with an empty string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = "";
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesis is opened only if at least one part exists, so a bare title gets
                // no empty "()".
                if (hasAlbum || hasArtist || hasDate) {
                    title = new StringBuilder(String.valueOf(title)).append(" (").toString();
                    if (hasAlbum) {
                        title = new StringBuilder(String.valueOf(title)).append(album).toString();
                        if (hasArtist) {
                            title = new StringBuilder(String.valueOf(title)).append(", ").append(artist).toString();
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted with
                            // abbreviated month and weekday names, showing the date only.
                            Date parsedDate = DateParser.parse(date);
                            title = new StringBuilder(String.valueOf(title)).append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)).toString();
                        }
                    } else if (hasArtist) {
                        title = new StringBuilder(String.valueOf(title)).append(artist).toString();
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            title = new StringBuilder(String.valueOf(title)).append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)).toString();
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        title = new StringBuilder(String.valueOf(title)).append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)).toString();
                    }
                    title = new StringBuilder(String.valueOf(title)).append(")").toString();
                }
                // In this branch the title is never empty, so a space always separates the
                // description from the uri that follows.
                if (title.length() > 0) {
                    title = new StringBuilder(String.valueOf(title)).append(" ").toString();
                }
                title = new StringBuilder(String.valueOf(title)).append(item.uri).toString();
            }
        }
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Runs the write-storage permission step for a ringtone request. If permission is granted, the
     * ringtone is set at once. If a rationale is needed, a confirm dialog is shown first, and OK
     * requests the permission. Otherwise the permission is requested directly. The request code is
     * the type (1 to 3), so onRequestPermissionsResult can map the answer back to a ringtone kind.
     */
    private void setRingtoneWithPermission(int type, int position) {
        // Stored before any dialog appears, because the dialog listeners and
        // onRequestPermissionsResult read these fields later instead of the parameters.
        this.pendingRequestCode = type;
        this.pendingRequestIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button abandons the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, which matches the
                                // direct request below.
                                ActivityCompat.requestPermissions(Podcast_1628611898_ff3a1497f2.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1628611898_ff3a1497f2.this.pendingRequestCode);
                                break;
                            default:
                                Podcast_1628611898_ff3a1497f2.this.pendingRequestCode = -1;
                                Podcast_1628611898_ff3a1497f2.this.pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1628611898_ff3a1497f2.this.pendingRequestCode = -1;
                        Podcast_1628611898_ff3a1497f2.this.pendingRequestIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the internal kinds 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
        // types. Any other value sets nothing but still clears the pending fields.
        if (type == 1) {
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        } else if (type == 2) {
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 3) {
            setRingtone(position, RingtoneManager.TYPE_ALARM);
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist json. maxAgeMs is passed on as
     * the largest accepted age. onCreate passes 0 while a track-info dialog or fetch is being
     * restored, and 86400000 (one day) otherwise. The result arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.action.LOAD", null, this, Podcast_1628611898_ff3a1497f2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1628611898_ff3a1497f2_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Called when an info fetch finishes, possibly off the main thread. The result fields are
     * cleared at once, and the dialog work is posted to the main handler so removeDialog and
     * showDialog run on the UI thread.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        final AudioItem audioItem = item;
        final DownloadResult downloadResult = result;
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String statusText;
                    Podcast_1628611898_ff3a1497f2.this.removeDialog(3);
                    // DownloadResult.empty() is compared by identity, so only that exact object
                    // (or null) counts as no result. Then only the item title is shown and the
                    // status section stays empty.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        Podcast_1628611898_ff3a1497f2.this.trackInfoTitle = audioItem.title;
                        statusText = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title from the stream is appended to the item title
                        // after a blank line, using the platform line separator.
                        Podcast_1628611898_ff3a1497f2.this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? new StringBuilder(String.valueOf(audioItem.title)).append(separator).append(separator).append(downloadResult.getSongTitle()).toString() : audioItem.title;
                        // The status text is five lines: online or offline (a status of 0 means
                        // offline), current and unique listeners, peak listeners, max listeners
                        // and bitrate.
                        statusText = new StringBuilder(String.valueOf(Podcast_1628611898_ff3a1497f2.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(separator).append(Podcast_1628611898_ff3a1497f2.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)})).append(separator).append(Podcast_1628611898_ff3a1497f2.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(downloadResult.peakListeners)})).append(separator).append(Podcast_1628611898_ff3a1497f2.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(downloadResult.maxListeners)})).append(separator).append(Podcast_1628611898_ff3a1497f2.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(downloadResult.bitrate)})).toString();
                    }
                    Podcast_1628611898_ff3a1497f2.this.trackInfoShoutcast = statusText;
                    Podcast_1628611898_ff3a1497f2.this.trackInfoArtist = "";
                    Podcast_1628611898_ff3a1497f2.this.trackInfoAlbum = "";
                    Podcast_1628611898_ff3a1497f2.this.trackInfoYear = "";
                    Podcast_1628611898_ff3a1497f2.this.trackInfoDescription = audioItem.description;
                    // The scroll offset is reset so a new info dialog starts at the top.
                    // onPrepareDialog (id 2) then fills the views from these fields.
                    Podcast_1628611898_ff3a1497f2.this.trackInfoScrollY = 0;
                    Podcast_1628611898_ff3a1497f2.this.showingTrackInfo = true;
                    Podcast_1628611898_ff3a1497f2.this.showDialog(2);
                    Podcast_1628611898_ff3a1497f2.this.differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One listener serves both OK and Cancel, so each caller switches on the button id. The
     * separate cancel listener covers dismissal by back press or by touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False whenever the cache service is null or the name is null or empty.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // The file is looked up at the path the cache service gives for the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url or one equal to lastBadHtml, true for any other url.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url == null || url.equals(this.lastBadHtml)) ? false : true;
    }

    /**
     * Explains the need and, on OK, opens the system screen where the user can let this package
     * write system settings. onActivityResult receives request code 50 and resumes from the
     * pending fields. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingRequestIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        Podcast_1628611898_ff3a1497f2.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast_1628611898_ff3a1497f2.this.pendingRequestCode = -1;
                        Podcast_1628611898_ff3a1497f2.this.pendingRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1628611898_ff3a1497f2.this.pendingRequestCode = -1;
                Podcast_1628611898_ff3a1497f2.this.pendingRequestIndex = -1;
            }
        });
    }

    // Hands the new playlist to the player, keeping the track it is currently on.
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. If the service has no playlist, the
        // new one is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // If the service's playlist matches this activity's current playlist, the new
                // playlist keeps its own index. Otherwise the work goes on only if the service is
                // on the same playlist identity; a different playlist in the service is left alone
                // and the method returns.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first as an object and then by uri. For example, if an episode was inserted
                    // at the front, the item at old index 3 is found at 4.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service so that rows and menus built from
                // the playlist reflect what the player is doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, and stores its name under
     * REPEAT_MODE in a private shared preferences file. A toast appears only for a non-empty
     * message, so the options menu callers, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Keeps the text in statusText for instance state as well as showing it. The view is looked up
     * again whenever titleView was reset to null, which playTrack and onStop do.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * True only when the service exists, a playlist exists and the service is playing the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Below Android M no runtime write-settings permission exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Makes position current, gives the service this playlist and starts the play action for that
     * track. A SEEK_TO extra resumes from the cache service's saved progress when it is 0 or more.
     * Nothing is sent if the adapter has no item at that position or the service is not yet bound.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            // The item is taken from the adapter's data, not from the playlist, so a missing
            // adapter means no playback.
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                int pos = this.audioCacheService.getProgress(item.uri);
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            // Cleared so setTrackTitle looks the view up again.
            this.titleView = null;
            if (!this.playerBound) {
                this.playerBindRequested = true;
                // If the player is not bound yet, the same play intent is used to bind as well,
                // and onServiceConnected then runs its reconciliation.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks external storage, the playlist, the item at the index, live streams and, for the
     * ringtone kind, isOnCellular. Each failed check shows its own long toast. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type, and it
     * reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!isOnCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE, and false only for a device reporting no phone radio.
     */
    private boolean isOnCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a full refresh by the playlist manager. An empty playlist with the same name and
     * settings is set as the manager's current playlist, then EXPAND is sent with the resource
     * array ids, the json file name and SAVE_AFTER_EXPANDING. The spinner stays up until a
     * PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1628611898_ff3a1497f2_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1628611898_ff3a1497f2/podcast_playlist_139";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2_Episode";
        // The manager reads the playlist it should fill from this static setter, so the call must
        // come before startService.
        Podcast_1628611898_ff3a1497f2_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1628611898_ff3a1497f2_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1628611898_ff3a1497f2_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1628611898_ff3a1497f2_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1628611898_ff3a1497f2_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1628611898_ff3a1497f2_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, or hands the current playlist and cache source to the
     * existing one. It then restores the saved scroll position and tries any pending auto-play.
     * Auto-play needs both playlist and service. Otherwise the flags stay set for
     * onServiceConnected to use.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1628611898_ff3a1497f2));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheStatusSource(this.audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // This follows the same rule as onServiceConnected: play only when the player is
                // stopped, or paused on another playlist. autoPlayTrack is cleared whatever the
                // outcome.
                if (this.autoPlayTrack >= 0) {
                    boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    boolean isPlayingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisList)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending there is nothing to clear, so the method returns before
                    // the pendingAutoPlay reset.
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Takes the shuffle mode from the local playlist first, then from the player, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Scrolls to the list index stored by savePlaylistState in this activity's private
     * preferences, defaulting to 0 on first run.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, where -1 (no row fully visible) becomes 0, together with
     * the playlist's playback state name and current index. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * If the refresh item is not built yet, the request is kept in showRefreshProgress, and
     * onCreateOptionsMenu calls this again once the item exists, which then clears the flag.
     */
    private void showRefreshSpinner() {
        this.showRefreshProgress = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.showRefreshProgress = false;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request, so a spinner is
     * not re-shown when the menu is rebuilt later.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showRefreshProgress = false;
    }

    /**
     * The manager saves the playlist it receives through the static setter, so setCurrentPlaylist
     * must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.action.SAVE", null, this, Podcast_1628611898_ff3a1497f2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast_1628611898_ff3a1497f2_playlist.json");
        Podcast_1628611898_ff3a1497f2_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1628611898_ff3a1497f2_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1628611898_ff3a1497f2_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing. "Download and play" is also hidden
                        // while the item is streaming.
                        boolean canDownload = this.audioCacheService != null && (state = this.audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null && (streamState = this.audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the player is on this playlist and this row
                    // is its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // For local or downloaded items the state comes from the playlist's own
                    // playbackState, which syncPlaylist copies from the player. Play is offered
                    // unless this row is current and Playing.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service reports the item as
                    // downloaded.
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1628611898_ff3a1497f2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent for the "material" key can be reached
        // from this activity.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestIndex == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1628611898_ff3a1497f2");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String message;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE on the local playlist only. With
                // no playlist the toast still appears, but nothing changes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (this.playlist != null) {
                    this.playlist.shuffleMode = mode;
                }
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(message);
                this.toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or repeat mode counts as OFF, so the first press selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem ai;
            switch (item.getGroupId()) {
                case 1:
                    if (this.allowRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                        break;
                    }
                    break;
                case 2:
                    if (this.allowNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                        break;
                    }
                    break;
                case 3:
                    if (this.allowAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                        break;
                    }
                    break;
                case 4:
                    if (this.allowShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                String description = describeItem(shareItem);
                                // An empty description falls back to the template filled with the
                                // activity name.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, new Object[]{AppUtils.getActivityName(this, this.contentIconId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(position);
                        if (ai != null) {
                            this.pendingInfoItem = ai;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                default:
                    Intent serviceIntent;
                    switch (item.getGroupId()) {
                        case 11:
                            if (this.playlist != null) {
                                ai = this.playlist.getItem(position);
                                // Only remote, non-live items can be downloaded. The PendingIntent
                                // built with a fresh request code lets the cache side start
                                // playback once the download completes.
                                if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    PendingIntent pi = buildPlayPendingIntent(this, this.playlist, position, ai.title, requestCode);
                                    if (pi == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(ai.uri, false, true, pi);
                                    } else {
                                        serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", ai.uri);
                                        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                                        startService(serviceIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast_1628611898_ff3a1497f2");
                                    break;
                                }
                            }
                            break;
                        case 12:
                            if (this.playlist != null) {
                                ai = this.playlist.getItem(position);
                                if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(ai.uri, false);
                                        break;
                                    }
                                    serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", ai.uri);
                                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                    break;
                                }
                            }
                            break;
                        case 13:
                            if (!(this.playlist == null || this.audioCacheService == null)) {
                                ai = this.playlist.getItem(position);
                                if (ai != null) {
                                    this.audioCacheService.cancelDownload(ai.uri);
                                    break;
                                }
                            }
                            break;
                        case 14:
                        // Stream and play both go through playTrack. How the file is fetched is
                        // decided on the player side, not here.
                        case 15:
                            playTrack(position);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1628611898_ff3a1497f2");
                            break;
                        case 16:
                            // Pause and stop act only when the player is on this playlist and this
                            // row is current, so a stale menu cannot pause another list.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean rewound = false;
                                // On the current track, the player seeks to 0 and the saved
                                // progress is reset. For any other row, only the saved progress is
                                // reset, which makes its next play start from the beginning. The
                                // list is redrawn only if something was reset.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setActive(true);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                    }
                                    rewound = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                    rewound = true;
                                }
                                if (rewound) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (this.playlist != null) {
                                ai = this.playlist.getItem(position);
                                if (ai != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(ai.uri);
                                        break;
                                    }
                                    // Without a bound cache service, deletion is requested through
                                    // a DELETE intent, and the service reports it with a DELETED
                                    // broadcast.
                                    serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", ai.uri);
                                    startService(serviceIntent);
                                    break;
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1628611898_ff3a1497f2_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.contentIconId == -1) {
            this.contentIconId = AppUtils.getAccentColor(this);
        }
        boolean loading = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending info item means a fetch was in progress. The playlist is then loaded
            // with a zero max age below.
            if (this.pendingInfoItem != null) {
                loading = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent data = getIntent();
        if (data != null && savedInstanceState == null) {
            this.autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is already loading, a new load request is not sent. The
        // PLAYLIST_LOADED broadcast delivers the result instead.
        if (!Podcast_1628611898_ff3a1497f2_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1628611898_ff3a1497f2_track_types, R.array.Podcast_1628611898_ff3a1497f2_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((this.showingTrackInfo || loading) ? 0 : 86400000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1628611898_ff3a1497f2/podcast_playlist_139";
                expander = expander.addTracks(this, R.array.Podcast_1628611898_ff3a1497f2_track_files, R.array.Podcast_1628611898_ff3a1497f2_track_titles, R.array.Podcast_1628611898_ff3a1497f2_track_descriptions, R.array.Podcast_1628611898_ff3a1497f2_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2_Episode";
                this.playlist = expander.build();
                updateAdapter();
            }
        } else {
            // On recreation these flags come from the saved bundle, so they are recomputed only
            // for a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1628611898_ff3a1497f2_track_types, R.array.Podcast_1628611898_ff3a1497f2_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast_1628611898_ff3a1497f2_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast_1628611898_ff3a1497f2.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1628611898_ff3a1497f2.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast_1628611898_ff3a1497f2.this.infoTask != null) {
                            Podcast_1628611898_ff3a1497f2.this.infoTask.cancel(true);
                            Podcast_1628611898_ff3a1497f2.this.infoTask = null;
                            Podcast_1628611898_ff3a1497f2.this.pendingInfoItem = null;
                            Podcast_1628611898_ff3a1497f2.this.removeDialog(3);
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
        MenuItem item;
        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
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
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean isPlayingThisList = false;
                int index = -1;
                if (!(this.playlist == null || this.audioService == null)) {
                    isPlayingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    index = this.playlist.getCurrentIndex();
                }
                // Needs both the player on this playlist and a valid current index. Otherwise a
                // "no current track" toast appears.
                if (!isPlayingThisList || index == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent episodeIntent = new Intent(this, Podcast_1628611898_ff3a1497f2_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", index);
                    Podcast_1628611898_ff3a1497f2_PlaylistManager.setCurrentPlaylist(this.playlist);
                    startActivity(episodeIntent);
                }
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = mode;
                }
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String description = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String name = this.audioService.getNowPlayingText();
                    if (!(name == null || name.length() <= 0 || name.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, new Object[]{name});
                    }
                    AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null) {
                        if (description.length() > 0) {
                            description = new StringBuilder(String.valueOf(description)).append(" ").toString();
                        }
                        description = new StringBuilder(String.valueOf(description)).append(ai.uri).toString();
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    description = describeItem(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, new Object[]{AppUtils.getActivityName(this, this.contentIconId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = mode;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1628611898_ff3a1497f2");
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title is replaced by the "track has no title" string instead of
                    // hiding the title.
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // description text is measured would not reach the saved offset.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Podcast_1628611898_ff3a1497f2.this.trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingInfoItem != null) {
                final AudioItem item = this.pendingInfoItem;
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets empty info at once, without
                    // a network fetch.
                    if (differsFromLastBadHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        Downloader.DownloadListener listener = new Podcast_1628611898_ff3a1497f2TrackDownloadListener(this, item);
                        Downloader downloader = new Downloader(listener);
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingInfoItem = item;
                TrackInfoTask.Listener listener = new Podcast_1628611898_ff3a1497f2TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;
                    try {
                        String pathName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is set. For
                        // example, folder "pod" and uri "ep1.mp3" open "pod/ep1.mp3".
                        if (!(folder == null || "".equals(folder))) {
                            pathName = new StringBuilder(String.valueOf(folder)).append("/").append(pathName).toString();
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and empty info
                        // is posted, so the progress dialog is replaced by a dialog showing only
                        // the title.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1628611898_ff3a1497f2.this.showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.infoTask = task;
                task.execute(new String[]{item.uri});
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1628611898_ff3a1497f2.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem curItem = menu.findItem(R.id.goto_current_track);
        if (curItem != null) {
            boolean canGoToCurrentTrack = false;
            int current = -1;
            if (!(this.playlist == null || this.audioService == null)) {
                canGoToCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                current = this.playlist.getCurrentIndex();
            }
            canGoToCurrentTrack = canGoToCurrentTrack && current != -1;
            curItem.setVisible(canGoToCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1628611898_ff3a1497f2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress. onPause clears the flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!(this.playerBound || this.playerBindRequested)) {
            this.playerBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheBound || this.cacheBindRequested) {
            if (this.cacheBound && this.audioCacheService != null) {
                this.audioCacheService.setCurrentFile("audio_cache.dat");
                this.audioCacheService.loadCacheFileIfNotMarked("Podcast_1628611898_ff3a1497f2_cache.dat");
            }
        } else {
            this.cacheBindRequested = true;
            Intent audioCacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1628611898_ff3a1497f2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.playerBound || this.playerBindRequested) {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // This runs before audioCacheService is set to null a few lines below, so the save request
        // still receives the bound service.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... ignore) {
            // This runs on a background thread and works on the playlist, player and cache service
            // it finds when it starts. isCancelled is checked once per item.
            Playlist currentPlaylist = Podcast_1628611898_ff3a1497f2.this.playlist;
            final AudioService player = Podcast_1628611898_ff3a1497f2.this.audioService;
            final AudioCacheService cacheService = Podcast_1628611898_ff3a1497f2.this.audioCacheService;
            boolean updated = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean useCache = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (player != null) {
                    // Player-derived states apply only when the player is on this playlist.
                    // Otherwise the current item is the empty placeholder, and every later use
                    // also requires audioGoing.
                    boolean audioGoing = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem playerCurrentItem = audioGoing ? player.getCurrentItem() : AudioItem.empty();
                    int playlistSize = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean onCurrentItem = item.isSameAs(playerCurrentItem);
                            if (cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = cacheService.getItem(fileName);
                                // A pinned entry keeps its pin only while external storage is
                                // available and its file exists. An unpinned DOWNLOADED entry gets
                                // pinned if its file exists, and falls back to NONE if not.
                                if (cacheItem.pinned) {
                                    if (!(useCache && Podcast_1628611898_ff3a1497f2.this.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setPinned(fileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && Podcast_1628611898_ff3a1497f2.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setPinned(fileName, true);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads are restarted only for remote, non-live items
                                // and only when downloads are allowed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioGoing || !onCurrentItem)) {
                                    cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // state as it was.
                            if (audioGoing && onCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (player.isPaused()) {
                                    cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the pin and file reconciliation runs. Playing and
                    // queued states are left as they are.
                    int size = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem programCurrentItem = currentPlaylist.getItem(i);
                        if (programCurrentItem != null) {
                            String fileName = programCurrentItem.uri;
                            if (cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = cacheService.getItem(fileName);
                                if (cacheItem.pinned) {
                                    if (useCache && Podcast_1628611898_ff3a1497f2.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && Podcast_1628611898_ff3a1497f2.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setPinned(fileName, true);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1628611898_ff3a1497f2.this.playlist != null) {
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task or one that changed nothing does not redraw the list.
            if (!isCancelled() && updated.booleanValue() && Podcast_1628611898_ff3a1497f2.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1628611898_ff3a1497f2.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1628611898_ff3a1497f2.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String msg;
                if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                    msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                    if (msg != null && msg.length() > 0 && Podcast_1628611898_ff3a1497f2.this.playlist != null && Podcast_1628611898_ff3a1497f2.this.playlist.indexOfUri(msg) != -1) {
                        Toast.makeText(Podcast_1628611898_ff3a1497f2.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                    msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                    // Only the two cache files that onServiceConnected and onStart load cause a
                    // resync.
                    if (msg != null && (msg.equals("audio_cache.dat") || msg.equals("Podcast_1628611898_ff3a1497f2_cache.dat"))) {
                        Podcast_1628611898_ff3a1497f2.this.cacheTask = Podcast_1628611898_ff3a1497f2.this.new CacheSyncTask();
                        if (Podcast_1628611898_ff3a1497f2.this.cacheTask != null) {
                            Podcast_1628611898_ff3a1497f2.this.cacheTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = Podcast_1628611898_ff3a1497f2.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                    msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Toast.makeText(Podcast_1628611898_ff3a1497f2.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast_1628611898_ff3a1497f2.this.playlist != null) {
                    Podcast_1628611898_ff3a1497f2.this.playlist.indexOfUri(uri);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1628611898_ff3a1497f2.this.isPlayingThisPlaylist()) {
                String state;
                if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast_1628611898_ff3a1497f2.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast_1628611898_ff3a1497f2.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                        Podcast_1628611898_ff3a1497f2.this.seekBar.setProgress(position);
                        if (Podcast_1628611898_ff3a1497f2.this.currentTimeView == null) {
                            Podcast_1628611898_ff3a1497f2.this.currentTimeView = (TextView) Podcast_1628611898_ff3a1497f2.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1628611898_ff3a1497f2.this.currentTimeView != null) {
                            Podcast_1628611898_ff3a1497f2.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (state != null) {
                        Podcast_1628611898_ff3a1497f2.this.setTrackTitle(state);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the player's list with
                // the old one. It is also true when the player has no playlist at all.
                boolean isPlayingThisList = Podcast_1628611898_ff3a1497f2.this.audioService != null && (Podcast_1628611898_ff3a1497f2.this.audioService.getPlaylist() == null || Podcast_1628611898_ff3a1497f2.this.audioService.getPlaylist().isSamePlaylist(Podcast_1628611898_ff3a1497f2.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Podcast_1628611898_ff3a1497f2.this.getShuffleMode();
                Playlist newPlaylist = Podcast_1628611898_ff3a1497f2_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast_1628611898_ff3a1497f2.this.playlist = newPlaylist;
                    Podcast_1628611898_ff3a1497f2.this.playlist.repeatMode = repeat;
                    Podcast_1628611898_ff3a1497f2.this.playlist.shuffleMode = shuffle;
                    Podcast_1628611898_ff3a1497f2.this.syncPlaylist(Podcast_1628611898_ff3a1497f2.this.playlist);
                    Podcast_1628611898_ff3a1497f2.this.updateAdapter();
                    Podcast_1628611898_ff3a1497f2.this.savePlaylist();
                    if (isPlayingThisList) {
                        Podcast_1628611898_ff3a1497f2.this.audioService.setPlaylist(Podcast_1628611898_ff3a1497f2.this.playlist);
                        Podcast_1628611898_ff3a1497f2.this.audioService.playerType = 2;
                    }
                    Podcast_1628611898_ff3a1497f2.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1628611898_ff3a1497f2.this.expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisList = Podcast_1628611898_ff3a1497f2.this.audioService != null && (Podcast_1628611898_ff3a1497f2.this.audioService.getPlaylist() == null || Podcast_1628611898_ff3a1497f2.this.audioService.getPlaylist().isSamePlaylist(Podcast_1628611898_ff3a1497f2.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Podcast_1628611898_ff3a1497f2.this.getShuffleMode();
                Playlist newPlaylist = Podcast_1628611898_ff3a1497f2_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast_1628611898_ff3a1497f2.this.playlist = newPlaylist;
                    Podcast_1628611898_ff3a1497f2.this.playlist.repeatMode = repeat;
                    Podcast_1628611898_ff3a1497f2.this.playlist.shuffleMode = shuffle;
                    Podcast_1628611898_ff3a1497f2.this.syncPlaylist(Podcast_1628611898_ff3a1497f2.this.playlist);
                    Podcast_1628611898_ff3a1497f2.this.updateAdapter();
                    if (isPlayingThisList) {
                        Podcast_1628611898_ff3a1497f2.this.audioService.setPlaylist(Podcast_1628611898_ff3a1497f2.this.playlist);
                        Podcast_1628611898_ff3a1497f2.this.audioService.playerType = 2;
                    }
                    Podcast_1628611898_ff3a1497f2.this.supportInvalidateOptionsMenu();
                }
                Podcast_1628611898_ff3a1497f2.this.hideRefreshSpinner();
            } else if (!"com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev5592.app130677.Podcast_1628611898_ff3a1497f2.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that
                    // names no constant. Only ERROR_EXPANDING changes anything, by stopping the
                    // spinner that expandPlaylist started.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast_1628611898_ff3a1497f2.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
