/*
 * Runs a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and passes play, pause, stop, rewind, download, delete and share requests to a bound
 * AudioService and a bound AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters them, so the cache service field is null between those calls. Playlists arrive
 * asynchronously from Podcast12000_PlaylistManager through its static
 * setCurrentPlaylist/getCurrentPlaylist slot followed by a broadcast, and each arrival is merged
 * with whatever the audio service already holds. CacheSyncTask reconciles each track's cache
 * record with files on disk and with the service's current track. Ringtone actions pass a storage
 * permission check and, on Android M and later, a system write-settings check before
 * SetRingtoneService is started.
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
 * The activity is passed to PlaylistAdapter as both its click and context listener in refreshList,
 * so row taps arrive in onItemClick and long presses in onCreateItemContextMenu;
 * View.OnClickListener covers the transport and indicator buttons handled in onClick.
 */
public class Podcast12000 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    /**
     * Keys into this activity's private preferences. saveListState writes all three on every
     * pause, and restoreScrollPosition reads back only the list index, defaulting to row 0 when
     * nothing was saved yet.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is sent to the playlist
     * manager as the maximum acceptable age of the saved playlist file, both on first load and
     * when onRestart reloads a saved list.
     */
    private static final long SHORT_CACHE_PERIOD = 86400000L;
    private static final long MAX_PLAYLIST_AGE = SHORT_CACHE_PERIOD;
    /**
     * Read in onCreateItemContextMenu: when false, the download and download-and-play entries are
     * left out of the long-press menu, while stream, cancel and rewind entries are still offered.
     */
    private static boolean cacheEnabled = true;

    /**
     * The two cache file names. The cache service is pointed at CACHE_FILENAME and asked to load
     * CACHE_SYNC_FILENAME on connect and on each later onStart, and a LOADED broadcast naming
     * either file starts a new cache sync.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FOLDER = "Podcast12000";
    private static final String PLAYLIST_FILENAME = PLAYLIST_FOLDER + "_playlist.json";
    private static final String CACHE_SYNC_FILENAME = PLAYLIST_FOLDER + "_cache.dat";
    /**
     * Name given to every playlist this screen builds, whether directly in onCreate or as the
     * template for expansion; ITEM_CLASS_NAME is stored on the playlist as the detail activity for
     * its items.
     */
    private static final String PLAYLIST_ID = PLAYLIST_FOLDER + "/podcast_playlist_63";
    private static final String ITEM_CLASS_NAME = "com.mivorio.dev5592.app130677.Podcast12000_Episode";
    /**
     * Resource arrays describing the bundled episodes. Non-expandable playlists are built from
     * them in onCreate via addTracks, and expandable ones send the same ids to the playlist
     * manager in expandPlaylist's intent.
     */
    private static final int TRACK_FILES_ID = R.array.Podcast12000_track_files;
    private static final int TRACK_TITLES_ID = R.array.Podcast12000_track_titles;
    private static final int TRACK_DESCRIPTIONS_ID = R.array.Podcast12000_track_descriptions;
    private static final int TRACK_TYPES_ID = R.array.Podcast12000_track_types;

    /**
     * Launch-intent extra holding a track index to play once both the playlist and the audio
     * service are available; read only on a fresh start, with -1 meaning no autoplay.
     */
    private static final String EXTRA_AUTOPLAY = "AutoPlayTrack";

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog:
     * the track details dialog and the indeterminate progress dialog shown while those details are
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from codes 1 to 3, which the runtime storage permission requests use to carry the
     * ringtone type.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only inside cacheConnection.onServiceConnected, while
     * cacheBindRequested marks a bind already in flight so onStart does not bind twice. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;

    /**
     * Contents of the track details dialog, filled by showTrackInfo and read by onPrepareDialog.
     * All of them go through the instance-state bundle, so an open dialog reappears with the same
     * text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a fetch is under way. It is saved in
     * the bundle, and onCreate then passes age 0 to loadPlaylist instead of the usual one-day
     * limit.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state; isNewBadHtml compares a track URI against it to
     * decide whether a live stream's details are downloaded or an empty result is shown straight
     * away.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources have to be expanded by the playlist manager rather than built
     * in place. It selects the loading path in onCreate and decides whether onRestart reloads and
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the list and the service are ready. onCreate sets it
     * false and the code that consumes it only ever clears it.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed, so refreshMenuItem
     * was still null; onCreateOptionsMenu replays it. It is saved in the bundle so the spinner
     * survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists, and
     * restored from the bundle after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track details dialog should be on screen; cleared by its OK button or by
     * cancelling it, saved in the bundle, and passed through onCreate to choose the playlist load
     * age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheStatusSource adapterLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarSwatch;

    /**
     * -1 until onCreate stores the value from AppUtils.getAccentColor; later passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeId = -1;

    /**
     * A pending ringtone request: type 1 is ringtone, 2 notification, 3 alarm, together with the
     * playlist position. Both fields return to -1 once the request completes, is refused or is
     * cancelled, and onActivityResult acts only while both are set.
     */
    private int permissionRequestCode = -1;
    private int pendingPermissionItem = -1;

    /**
     * Replaced on every onStart with the default play mode from PodcastPreferences, so a change
     * made on the preferences screen applies after returning.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One reused short toast for shuffle and repeat feedback, created on first need; repeated taps
     * update its text instead of creating a new toast each time.
     */
    private Toast toast = null;

    private int lastSeekHint = -536870913;
    private int lastPositionHint = -536870913;

    /**
     * Same pattern as the cache flags: audioServiceBound is set on connection and cleared on
     * disconnection, audioBindRequested marks a pending bind, and onStop unbinds when either is
     * set.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    /**
     * Gate the ringtone, notification and alarm actions, context groups 1 to 3, in
     * onContextItemSelected; a false value makes the matching group do nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * contextShareEnabled controls the share entry in the long-press menu and its handler, and
     * shareMenuEnabled whether the toolbar share action is kept or removed.
     */
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by timeBlinker on each run, so successive runs alternate the time label between
     * visible and invisible.
     */
    private boolean timeTextShown = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run their dialog and view work there.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask unusedHolderPlaceholder;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from EXTRA_AUTOPLAY. Whichever of onServiceConnected or refreshList finds
     * both playlist and service present first consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService binding. Any bind made by onStart or playTrack ends up here, where
     * the screen's playlist is merged with the service's and pending autoplay is handled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder that holds the service behind serviceReference; get()
            // returns the instance, which is cast to AudioService.
            ServiceBinder binderWrapper = (ServiceBinder) service;
            audioService = (AudioService) binderWrapper.serviceReference.get();
            audioServiceBound = true;

            // Three cases: the service has no playlist or an empty one, so it is given ours; it
            // holds the same logical playlist, so the screen adopts the service's instance and
            // index and state are shared with the adapter; otherwise another playlist is playing
            // and is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // playerType is set to 2 before each activation, the same value this class
                    // sends as the PLAYER_TYPE extra in its intents.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // With the service known, the cache sync can compare every track against the
                // service's current item rather than using the reduced path it takes without a
                // service.
                startCacheSync();

                // Autoplay is allowed only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so serviceIdle
                // is false and the requested index is dropped without starting anything.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The autoplay index takes priority over playFirstOnLoad. Both are consumed here
                // whether or not playback started, so a later reconnection does not start the
                // track a second time.
                if (autoPlayTrackIndex >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    playFirstOnLoad = false;
                }
            }

            // Rebuilds the options menu so goto_current_track visibility, which depends on the
            // service holding this playlist, reflects the newly connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding made in onStart. It selects this screen's cache
     * files, hands the service to the adapter as its cache status source and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderWrapper = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) binderWrapper.serviceReference.get();
            cacheBound = true;
            // Points the service at this screen's cache file, then asks it to load the sync file;
            // a LOADED broadcast for either name later triggers another sync in
            // AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(CACHE_SYNC_FILENAME);

            // The audio service is reactivated only when it is holding this screen's playlist; a
            // service on another playlist is left alone.
            if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // refreshList may have built the adapter while the cache service was still null, so
            // the adapter receives the cache source here once it exists.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache source so its rows stop reading cache state from a
            // disconnected service.
            cacheBound = false;
            adapterLoader = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each run shows or hides the current-time label according to timeTextShown and then flips the
     * flag, so consecutive runs make the label blink; nothing happens before the label has been
     * found.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeTextShown ? View.VISIBLE : View.INVISIBLE);
                timeTextShown = !timeTextShown;
            }
        }
    });

    /**
     * Pulls the position from the service. A value of -1 means no position: the bar is set to -1
     * and the label reads 0:00. The runnable reposts itself every 1000 ms only while the service
     * is playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent for AudioService in a service PendingIntent. PendingIntents that
     * differ only in extras match each other, and with flags 0 an existing match is returned
     * unchanged, so each caller passes a fresh requestId from RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
                                              int index, String title, int requestId) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the PLAY action for AudioService with track index, player type 2, the playlist id and
     * the manager prefix. The title is added only when non-empty, and a nested PendingIntent
     * carries a request for the playlist manager to load PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String
            title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // With no playlist the id extra is left out entirely, so the receiver finds no playlist id
        // in the intent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12000_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        // Set up the PlaylistManager load intent
        Intent loadIntent = Podcast12000_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested load PendingIntent gets its own request code from RequestCodes.next(), for the
        // same token-matching reason as getPlayPendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent,
                0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Precedence: the screen's playlist order, then the audio service's mode, and SEQUENTIAL when
     * neither exists. expandPlaylist and the playlist receiver call it so a rebuilt list keeps the
     * user's choice.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Falls back to OFF when there is no playlist or its mode is unset; the playlist receiver
     * reapplies the result to every newly arrived playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Builds share text shaped as title, then artist, album and date in parentheses, then the URI,
     * and wraps it in R.string.listening_to. Example: title T, artist A, no album, a date → "T (A,
     * date) uri". A track with no title uses its URI alone; a null track or one with neither
     * formats an empty message.
     */
    private String describeTrack(AudioItem track) {
        String message = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            String title = track.title;
            String artist = track.artist;
            String album = track.album;
            String dateText = track.date;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveDateText = dateText != null && dateText.length() > 0;

            // Parentheses appear only when at least one of artist, album or date is present, and
            // ", " is placed only between present parts, so there is never a leading comma.
            if (haveArtist || haveAlbum || haveDateText) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", " + album;
                    }
                    if (haveDateText) {
                        // The date string is parsed by DateParser and shown as a date in the
                        // device locale with abbreviated month and weekday names.
                        Date date = DateParser.parse(dateText);
                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveAlbum) {
                    title += album;
                    if (haveDateText) {
                        Date date = DateParser.parse(dateText);
                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveDateText) {
                    Date date = DateParser.parse(dateText);
                    title += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }

            // The outer condition guarantees a non-empty title, so a single space always separates
            // the text from the URI.
            if (title.length() > 0) {
                title += " ";
            }

            title += track.uri;
            message = title;
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            message = track.uri;
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Receives AudioService broadcasts while the screen is started. Everything is ignored unless
     * the service holds this screen's playlist, so another playlist's events never repaint this
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            // A state change redraws every row, since rows show per-track playback state and the
            // current row may have changed.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position broadcast is ignored; otherwise both the bar and
                // the time label move to the reported position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Service errors appear in the title view through setStatusText, which also stores
                // the text so it is restored after recreation.
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * The label is looked up once and cached; if the layout has no time_current view the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup so onSaveInstanceState keeps the message even
     * when the title view is absent.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Parent activity class names come from a string array resource; the base class uses them for
     * navigation to a parent screen.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template with
     * name, source, order and detail class is parked in the manager's static slot, and the intent
     * carries the resource ids, the file name and a save-after-expanding flag. The
     * PLAYLIST_EXPANDED or ERROR broadcast stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12000_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        // The current shuffle order is carried into the template. Repeat starts as OFF, but
        // PlaylistManagerReceiver reapplies the screen's repeat mode once the expanded list
        // arrives.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = ITEM_CLASS_NAME;
        Podcast12000_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_ID);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ID);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_ID);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ID);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * age is the largest acceptable file age in milliseconds. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.action.LOAD", null,
                this, Podcast12000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot, so setCurrentPlaylist has to
     * run before the SAVE intent is started; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.action.SAVE", null,
                this, Podcast12000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast12000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds the same logical playlist according to isSamePlaylist, not by
     * identity; whether audio is actually playing is not checked.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each call creates and starts a new CacheSyncTask and stores it in cacheTask, so onStop
     * cancels the most recently started task. Both service connections and cache LOADED broadcasts
     * start one.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists;
     * a null or empty name or a missing service gives false.
     */
    private boolean hasCachedFile(String filePath) {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) &&
                new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Same check against an explicit service, so CacheSyncTask keeps using the reference it
     * captured at start even after onStop sets the field to null.
     */
    private boolean hasCachedFile(AudioCacheService service, String filePath) {
        return (service != null) && (filePath != null) && (filePath.length() > 0) &&
                new File(service.getFilePath(filePath)).exists();
    }

    // Adopts the service's current track and state when it plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts when both the service and the new playlist exist. A service holding an
        // unrelated playlist returns early below and keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the screen's previous one, its index is kept
                // as is; otherwise the index is worked out only if it is the same logical playlist
                // as the incoming one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise that item is searched in the new playlist by identity, then
                    // by URI. Example: a refresh reordered the list, so stored index 3 no longer
                    // names the playing item and indexOf finds it at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the context
                // menu can read it from the playlist without querying the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, a matching one or the same logical one;
            // the service then holds the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode detail screen for the tapped row after an interstitial. The playlist
     * travels through the manager's static slot rather than the intent, and CLEAR_TOP reuses an
     * existing detail activity by clearing everything above it. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast12000_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast12000_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the long-press menu. Group ids are the action codes onContextItemSelected switches on
     * and item ids are the row position, so each action knows its track. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Two layouts: a remote track that is not a local file and not yet downloaded gets
            // download, stream and cancel entries keyed on its cache state; any other track gets
            // play, pause and stop keyed on the playlist's playback state, plus delete when
            // downloaded.
            if (audioCacheService != null) {
                if ((item != null) && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isDownloaded(item.uri)) {
                    if (cacheEnabled) {
                        CacheItem.CacheState status;
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; download-and-play is additionally hidden while
                        // the track streams.
                        boolean canDownload = (audioCacheService != null)
                                && ((status = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (status != CacheItem.CacheState.DOWNLOADING)
                                && (status != CacheItem.CacheState.DOWNLOADED)
                                && (status != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the cache service reports the track as
                    // DOWNLOADING.
                    boolean canCancelDownload = (audioCacheService != null)
                            && (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    if (canCancelDownload) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState status;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null)
                            && ((status = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (status != CacheItem.CacheState.DOWNLOADING)
                            && (status != CacheItem.CacheState.DOWNLOADED)
                            && (status != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // True only for the current row of this playlist while the service holds it;
                    // pause and stop entries depend on it.
                    boolean track = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);

                    if (track && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind appears for the active track once the service position is past 0, and
                    // for any other track when the cache keeps saved progress above 0.
                    if (track && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean track = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    // Uses the playlist's own playbackState, copied from the service in
                    // syncServicePlaylist, instead of asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only while this row is the one playing; in the Preparing
                    // state both Play and Pause are listed.
                    boolean enableTrackControls = track && (state == AudioService.PlaybackState.Playing);
                    if (!enableTrackControls) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (track) {
                        if ((state == AudioService.PlaybackState.Playing) || (state ==
                                AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for a track whose file the cache service reports as
                    // downloaded.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the adapter on the first call, later just swaps the playlist and cache source into
     * it. It then restores the saved scroll position and starts pending autoplay once a service is
     * bound.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast12000);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache source is not pushed here, so the adapter keeps its last source
                // until onStop or a disconnection clears it.
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts here when the service is preparing, or paused on another
                // playlist; unlike the test in onServiceConnected, a stopped service does not
                // qualify.
                if (audioService.isPreparing() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when nothing started, so a later refreshList or
                // reconnection does not reuse it.
                autoPlayTrackIndex = -1;
            } else {
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Before the options menu exists refreshMenuItem is null, so the request is stored in
     * startProgressWhenReady and onCreateOptionsMenu replays it; otherwise the refresh action view
     * is expanded at once.
     */
    private void startRefreshAnimation() {
        boolean mustDefer = (refreshMenuItem == null);
        if (!mustDefer) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = mustDefer;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred request, so a menu
     * rebuilt later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the row saved by saveListState from this activity's private preferences, using 0 when
     * absent, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1 (no row fully visible, as with an empty list) is
     * stored as 0. commit writes synchronously, so the values are on disk when onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);

                    if (playlist != null) {
                        // name() is called on playbackState, so a playlist reaching this point
                        // needs a non-null playback state.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts while the screen is started and keeps rows and
     * messages in step with download state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws all rows, since each row shows its track's cache state.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    // The toast appears only when the deleted file belongs to a track of this
                    // playlist.
                    if (playlist.indexOfUri(uri) != -1) {
                        Toast toast = Toast.makeText(Podcast12000.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // Only LOADED events for this screen's two cache file names restart the sync and
                // redraw; other file names are ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if ((fileName != null) &&
                        ((fileName.equals(CACHE_FILENAME)) ||
                        (fileName.equals(CACHE_SYNC_FILENAME)))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast toast = Toast.makeText(Podcast12000.this, message,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Runs off the main thread, reconciling each track's cache record with the disk and with the
     * service's current item, and returns whether anything changed so onPostExecute redraws the
     * list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updateList = false;
            // The service is read into a local once, so the loop keeps a reference even if onStop
            // sets the field to null during the run.
            AudioCacheService audioCacheService = Podcast12000.this.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                // Storage availability and the download preference are read once per run; a pinned
                // or downloaded entry counts as valid only when storage is available and its file
                // exists.
                boolean oldCacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean oldAutoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is active an empty item is used, so no track of this
                    // list counts as the active one.
                    AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int i = 0;
                    for (int c = playlist.size(); i < c; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isActiveTrack = track.isSameAs(currentItem);
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem item = audioCacheService.getItem(uri);
                            // A pinned entry whose file vanished is unpinned; a downloaded entry
                            // is pinned when its file exists, otherwise reset to NONE. Example:
                            // DOWNLOADED but the file is gone, so the state becomes NONE and the
                            // list is redrawn.
                            if (item.pinned) {
                                boolean defunctFile = !(oldCacheEnabled && hasCachedFile(audioCacheService, item.fileName));
                                if (defunctFile) {
                                    audioCacheService.setPinned(uri, false);
                                    updateList = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCacheItem = oldCacheEnabled && hasCachedFile(audioCacheService, item.fileName);
                                if (validCacheItem) {
                                    audioCacheService.setPinned(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }

                            CacheItem.CacheState status = item.state;
                            // Queued tracks are downloaded when downloading is allowed, except
                            // non-remote and live-stream tracks. A PLAYING or STREAMING record
                            // that is not the active track is set to STOPPED.
                            if (oldAutoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    audioCacheService.download(track.uri, false);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) &&
                                    !(isPlaylistActive && isActiveTrack)) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }

                        // The active track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state it is skipped
                        // without marking a change.
                        if (isPlaylistActive && isActiveTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updateList = true;
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; a pinned entry with a
                    // valid file and entries in other states are skipped without marking a change.
                    int i = 0;
                    for (int c = playlist.size(); i < c; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (audioCacheService.isTracked(uri)) {
                            CacheItem item = audioCacheService.getItem(uri);
                            if (item.pinned) {
                                boolean isValidCurrentFile = oldCacheEnabled && hasCachedFile(audioCacheService, item.fileName);
                                if (!isValidCurrentFile) {
                                    audioCacheService.setPinned(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isValidCacheItem = oldCacheEnabled && hasCachedFile(audioCacheService, item.fileName);
                                if (isValidCacheItem) {
                                    audioCacheService.setPinned(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            updateList = true;
                        }
                    }
                }
            }
            return updateList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task cancelled by onStop leaves the list alone; otherwise the rows are redrawn
            // only when the background pass changed something.
            if (!isCancelled()) {
                if (result && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then persists its enum name under
     * REPEAT_MODE in a named preferences file. A non-empty message is shown in the reused toast;
     * null shows nothing, as the menu options pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // commit above writes synchronously, so the stored mode is on disk before the toast
        // appears.
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results while the screen is started; new playlists are taken
     * from the manager's static slot after each LOADED or EXPANDED broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, which decides whether the service is
                // handed the new instance.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are captured from the outgoing playlist so a reload keeps the
                // user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // getCurrentPlaylist hands over the playlist the manager stashed. A null result leaves
                // the current list and menu untouched.
                Playlist incomingPlaylist = Podcast12000_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the list, the service and the menu untouched.
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merges with the service first, then rebuilds the list and writes the merged
                    // playlist back to the file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports no loaded playlist, the list is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist incomingPlaylist = Podcast12000_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The expanded list is not saved here, because expandPlaylist already asked
                    // the manager to save after expanding.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after an expansion even when no playlist was handed over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything, by stopping
                    // the spinner.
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

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, then
     * phone capability for the ringtone type. Each failure shows its own toast; on success the
     * item, its folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a sound; the toast names the requested type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Reached when the device has telephony or the type is notification or
                        // alarm; only TYPE_RINGTONE needs telephony.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException, so callers pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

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
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * position is in milliseconds, as produced by AudioService.getPosition and the position
     * broadcast.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12000_activity_title);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Switches on the group id set by onCreateItemContextMenu, while the item id carries the
     * playlist position. An id of -1 and unknown groups go to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // Groups 1 to 3 map to ringtone, notification and alarm. Without WRITE_SETTINGS on
                // Android M and later the user is sent to the system screen first, and
                // onActivityResult resumes the request.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsThenSet(1, id);
                    }
                }
            }
            break;

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsThenSet(2, id);
                    }
                }
            }
            break;

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsThenSet(3, id);
                    }
                }
            }
            break;

            // Share builds text for the chosen row with describeTrack and offers it to any app
            // that accepts plain text.
            case 4: {
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String message = describeTrack(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName
                                        (this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if ((track != null) && (track.isRemote()) && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched with
                        // one built earlier for another track.
                        int requestId = RequestCodes.next();
                        PendingIntent pi = getPlayPendingIntent(this, playlist, id,
                                track.title, requestId);
                        if (pi != null) {
                            // With the service bound the download starts directly with autoplay
                            // and the play PendingIntent; otherwise the same request goes out as a
                            // DOWNLOAD intent that also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }

                            String eventName = getAnalyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", PLAYLIST_FOLDER);
                        } else {
                            Toast informerToast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            informerToast.show();
                        }
                    }
                }
            }
            break;

            // Plain download without autoplay, restricted to remote tracks that are not live
            // streams.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if ((track != null) && (track.isRemote()) && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                    }
                }
            }
            break;

            // Cancel needs the bound cache service; without it nothing happens.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;

            // Deletes the cached file directly when bound, otherwise through a DELETE intent; the
            // DELETED broadcast later shows a toast.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 18: {
                boolean needRefresh = false;
                if ((audioService != null) && (playlist != null)) {
                    // For the active track the service seeks to 0 and the saved progress is reset;
                    // for any other track only the saved progress is reset, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
            break;

            // Stream (14) and play (15) both go through playTrack and log the same analytics
            // event.
            case 14:
            case 15: {
                playTrack(id);

                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", PLAYLIST_FOLDER);
            }
            break;

            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only on the current row of this playlist while the
                    // service holds it.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlayingPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlayingPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for it.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        gettingTrackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the current index, then fetches that row's item through the adapter. With an item and a
     * service, the service is given the playlist and a PLAY intent with the index and, if the
     * cache has one, a position to seek to. An unbound service is bound with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    int savedPosition = audioCacheService.getProgress(item.uri);
                    // A saved position of 0 is still sent; only negative values are left out.
                    if (savedPosition >= 0) {
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", savedPosition);
                    }
                }
                startService(intent);

                // Clearing the cached view forces setStatusText to look it up again on its next
                // call.
                trackTitleView = null;

                // The bind reuses the play intent, and audioConnection merges playlists once it
                // connects.
                if (!audioServiceBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE; the type code doubles as the permission request code. Example:
     * alarm on row 4 without permission gives code 3 and pendingPermissionItem 4, and on grant
     * setRingtone(4, TYPE_ALARM) runs.
     */
    private void setRingtoneWithPermission(int type, int position) {
        permissionRequestCode = type;
        pendingPermissionItem = position;

        boolean haveStoragePermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // Without the permission a rationale dialog is shown first when the platform asks for one;
        // otherwise the request goes straight to the system.
        if (!haveStoragePermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast12000.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing the rationale drops the pending request, so a
                                        // later grant cannot act on a stale position.
                                        permissionRequestCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission already held: act at once and clear the pending state.
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or an outside tap calls the cancel listener.
     */
    private void showPermissionRationale(String text,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Codes 1 to 3 are the ringtone types set in setRingtoneWithPermission; other codes go to the
     * superclass. Pending state is cleared in every case, including denial or an empty result
     * array from an interrupted request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install, so there is no runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, explains it, and on OK opens the system write-settings screen for
     * this package; onActivityResult picks it up under PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        permissionRequestCode = type;
        pendingPermissionItem = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads autoplay on a
     * fresh launch, then either starts an asynchronous load or builds the playlist at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12000_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so it can skip relayout of
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean loadingInProgress = false;

        if (themeId == -1) {
            themeId = AppUtils.getAccentColor(this);
        }

        // Restores what onSaveInstanceState wrote, under the same key strings.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A details fetch was under way when the state was saved; loadingInProgress then makes
            // loadPlaylist accept only age 0.
            if (gettingTrackInfoItem != null) {
                loadingInProgress = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Autoplay is read only on a fresh start, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // True when the manager is already loading or expanding; no new request is sent and its
        // broadcast will deliver the playlist.
        boolean havePlaylist = Podcast12000_PlaylistManager.isLoadingOrExpanding(this);

        if (!havePlaylist) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, TRACK_FILES_ID);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accepts a saved file up to one day old, or age 0 while a details dialog or fetch
                // is being restored.
                loadPlaylist(!showingTrackInfo && !loadingInProgress ? MAX_PLAYLIST_AGE : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // no manager round trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                Playlist.PlaylistExpander withTracks = expander.addTracks(
                        this, TRACK_FILES_ID, TRACK_TITLES_ID, TRACK_DESCRIPTIONS_ID, TRACK_TYPES_ID);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getPlaybackOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.detailActivityClassName = ITEM_CLASS_NAME;

                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // After recreation the flags came from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, TRACK_FILES_ID);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner for an expansion still under way.
            if (Podcast12000_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);

        // The display from WindowManager may be null; then displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Retries the banner when the base class reports that ad loading was delayed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);
    }

    /**
     * Clears the task and item at once so a later rotation does not restart the fetch, then posts
     * UI work to the main-thread handler. With a result, the title gains the current song after
     * two line breaks and a block with online status, listener counts and bitrate is built;
     * otherwise only title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String description = result.getSongTitle();
                        // An empty song title leaves just the item title, with no trailing blank
                        // lines.
                        trackInfoTitle = (description.length() > 0) ? item.title + lineSep + lineSep +
                                description : item.title;
                        // A status of 0 reads as offline and any other value as online.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += lineSep;

                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        shoutcast += lineSep;

                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += lineSep;

                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += lineSep;

                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for fetched details.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and cached by the activity until removeDialog, then
     * filled in onPrepareDialog on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections (artist, album, year, stream status, description)
                // shows heading, divider and text only when its value is non-empty; otherwise all
                // three are GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the no-title string.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView;
                    View lineView;
                    TextView textView;

                    String artist = trackInfoArtist;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((artist != null) && (artist.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(artist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    String album = trackInfoAlbum;
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((album != null) && (album.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(album);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    String year = trackInfoYear;
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((year != null) && (year.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(year);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    String shoutcast = trackInfoShoutcast;
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((shoutcast != null) && (shoutcast.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(shoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    String description = trackInfoDescription;
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((description != null) && (description.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(description);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text height is
                                // known; it restores the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use Downloader when isNewBadHtml allows, otherwise an empty result
                // shows at once; bundled assets are read through AssetInfoTask; other tracks use
                // RemoteInfoTask. Without an item the progress dialog is closed.
                final AudioItem trackItem = gettingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            gettingTrackInfoItem = trackItem;
                            Downloader.DownloadListener listener = new Podcast12000TrackInfoDownloadListener(this, trackItem);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = trackItem;
                        TrackInfoTask.Listener listener = new Podcast12000TrackInfoLoadedCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "ep" and uri "a.mp3" give "ep/a.mp3"; a null or
                                // empty folder uses the uri alone.
                                String assetPath = (folder != null) && !"".equals(folder) ? (folder + "/" + uri) : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Deferred through the handler so removal happens after the current prepare
                    // call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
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

    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed. Refresh is kept only when
     * needRefreshAction, and its item is captured so startRefreshAnimation can use it, replaying a
     * deferred start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Opens the detail screen for the current track only while the service holds this
            // playlist and an index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist
                            ());
                    int index = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && (index != -1)) {
                        intent = new Intent(this, Podcast12000_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast12000_PlaylistManager.setCurrentPlaylist(playlist);

                    }
                }
                if (intent == null) {
                    Toast toast = Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;

            // Refresh saves the scroll position and rebuilds from resources, bypassing the saved
            // file.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", PLAYLIST_FOLDER);
                handled = true;
                break;

            // Only the playlist's order changes; handled stays false, so
            // super.onOptionsItemSelected also runs for these items.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on) ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode
                        .SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
            }
            break;

            // The repeat options count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Stop is sent through the service's stop action, regardless of which playlist it
            // holds.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Prefers the service's now-playing text plus its current URI while active, then
            // describes the playlist's current track, then falls back to the app name. A
            // now-playing text equal to R.string.no_track is skipped.
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    message = describeTrack(track);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this,
                            themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        // Unhandled items, and handled ones that return false, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track is visible only while the service holds this playlist and an index is
     * set; audioConnection rebuilds the menu when this changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlayingPlaylist && (index != -1)) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onCreate calls findViewById right after super.onCreate, so the base class applies this
     * layout during its own onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves scroll position and playback snapshot every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Returning from the background refreshes an expandable list: status EXPANDED runs the
     * expansion again, and SAVED reloads the file when it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast12000_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SHORT_CACHE_PERIOD);
            }
        }
    }

    /**
     * Binds both services unless already bound or pending, and registers each of the four
     * receivers only if its field is null; onStop undoes every step and nulls the fields, so the
     * next onStart repeats them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference change applies after returning from the preferences
        // screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService
                    .class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises it to the client's priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(CACHE_SYNC_FILENAME);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT, so broadcasts with no category or only that
            // one match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast12000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in the reverse of onStart, saving state first while the playlist and services are
     * still available.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes of the same file do not
        // overlap.
        if (playlistExpandable && !Podcast12000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the loop at its next check and keeps onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws for a connection that was never bound, hence the flag check.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Asks the cache to persist before the binding is dropped; it receives null when the
        // service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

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

        // Views are dropped so the lazy lookups find them again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * Cancels an in-flight details fetch and forgets its item, so no dialog is shown for a
     * destroyed activity; audioService is released here because onStop only unbinds.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves everything onCreate reads back. The dialog's scroll offset is captured from the live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * A swatch of -1 is ignored, keeping the previous color.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantSwatch, int otherSwatch) {
        if (dominantSwatch != -1) {
            toolbarSwatch = dominantSwatch;
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and plays its current index; with no
                    // playlist, null is set and index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", PLAYLIST_FOLDER);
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
                // Previous and next go through the service only while it holds this playlist;
                // otherwise they just move the playlist's current index and redraw, without
                // playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                String message = "";
                // Flips SEQUENTIAL to SHUFFLE; any other value becomes SEQUENTIAL. The toast
                // reports the new order.
                Playlist.ShuffleMode shuffleMode = (getPlaybackOrder() == Playlist.ShuffleMode
                        .SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode
                        .SEQUENTIAL;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step confirmed by a toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * On return from the write-settings screen: if granted and a request is pending,
     * setRingtoneWithPermission runs again and still checks the storage permission; if refused,
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingPermissionItem != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, pendingPermissionItem);
                }
            } else {
                permissionRequestCode = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
