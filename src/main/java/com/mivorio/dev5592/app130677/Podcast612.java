/*
 * Shows a podcast playlist in a list and drives playback, downloads, sharing and ringtone actions
 * for its episodes. In onCreate it builds the playlist from resource arrays, or asks a playlist
 * manager service to load or expand it; the result comes back as a local broadcast and replaces
 * the playlist field. In onStart it binds an audio playback service and an audio cache service and
 * registers receivers for their broadcasts; onStop undoes all of this in reverse. The connection
 * callbacks hand the playlist to the playback service, may auto-play a track, and start
 * CacheStatusTask, which reconciles each episode's cache state with the files on disk and with
 * what the service is playing. The playlist, audioService and cacheService fields are shared by
 * the receivers, the background task, the menus and the click handlers, so each of them checks for
 * null before use.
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

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;
import com.mivorio.dev5592.app130677.Playlist.AdvanceReason;
import com.mivorio.dev5592.app130677.Playlist.PlaylistExpander;
import com.mivorio.dev5592.app130677.Playlist.PlaylistSource;
import com.mivorio.dev5592.app130677.Playlist.RepeatMode;
import com.mivorio.dev5592.app130677.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * List screen for one podcast. It implements the click and context-menu listener interfaces so
 * that the PlaylistAdapter, built in refreshList with this activity passed as its listeners,
 * routes row taps and long-presses back here.
 */
public class Podcast612 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistListener.ItemClickListener,
            PlaylistListener.ContextMenuListener,
            PlaylistAdapter.AdapterClickListener,
            PlaylistAdapter.AdapterContextListener {

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, while each item's own id carries the
     * row position it was built for, so one switch serves every row.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM_ONLY = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE_STREAM = 16;
    private static final int MENU_GROUP_STOP_STREAM = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * True when the track resources must be expanded by the playlist manager service. It decides
     * whether the list is loaded, expanded and saved through that service, and whether the refresh
     * action appears. It survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or refreshList call that finds the service free
     * plays track 0 and then clears this flag, so the auto-start happens at most once.
     */
    private boolean startFromFirst;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingConfig;

    // === UI DATA =============================================================

    private String statusText;
    /**
     * The list on screen. It is null until a load or expand finishes when the list is expandable.
     * It may be swapped for the service's own instance when both describe the same list, so that
     * the current index and playback state shown are the service's.
     */
    private Playlist playlist;

    private int iconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * Holds the refresh item only while the menu shows it; it stays null otherwise, and the
     * spinner helpers then just record a request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * Looked up lazily with findViewById and set back to null in onStop or playTrackAt, so the
     * next use finds the current view again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A value of -1 means not read yet; onCreate then fills it with the app's accent color, which
     * is also passed when the app name is fetched for sharing.
     */
    int themeColor = -1;

    // Request code and track index of a ringtone action that waits for a permission.
    private int pendingRequestCode = -1;
    /**
     * Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound, the same codes used for
     * the permission request and in onRequestPermissionsResult; -1 in either field means nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;

    // === PLAYER DATA =========================================================

    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog (id 2). They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be filled again after
     * recreation without fetching anything.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound turns true only in the connection callback. serviceBindRequested is set before
     * bindService, so a second onStart does not bind twice while the connection is pending, and
     * onStop still unbinds if the callback never came.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the audio service, here for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusSource cacheSnapshot;
    /**
     * The most recent reconciliation task. Each start replaces this reference, and onStop cancels
     * only the task held here.
     */
    private CacheStatusTask cacheStatusTask;
    private int toolbarColor;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Gates the Download and Download-and-play entries of the row context menu.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Gates the Share entry of the row context menu and the handling of that entry when picked.
     */
    private boolean shareAllowed = true;

    private boolean ringtoneAllowed = false; // Support for "ringtone" option
    private boolean notificationAllowed = false; // Support for "notification sound" option
    private boolean alarmAllowed = false; // Support for "alarm sound" option

    // Whether to show the Share item as an action on the toolbar.
    private boolean shareMenuVisible = true;

    /**
     * True while the track info dialog is up; the OK button and cancel clear it. It is saved so
     * the dialog can come back with its contents after rotation.
     */
    boolean showingTrackInfo;

    /**
     * isNewHtml compares a live stream's uri with this value; a match makes the info dialog skip
     * the download and show an empty result. Declared volatile so a write on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * trackInfoTask is the running info fetch (Downloader, AssetInfoTask or RemoteInfoTask) and
     * pendingInfoItem the item it fetches for. Both are cleared when the result is shown, when the
     * progress dialog is cancelled, or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingInfoItem;

    // Track to play once the service and the playlist are ready, or -1.
    private int autoPlayTrack = -1;

    // === STATE DATA ==========================================================

    // Reused so that a new message replaces the one on screen.
    private Toast toast = null;

    /**
     * Connection to the playback service. On connect it decides whether this screen's playlist or
     * the service's playlist wins, and performs any auto-play requested by the launching intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service; audioService may still come back
            // null, which the check below guards against before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Nothing is handed over until both a playlist and the service exist; when the
            // playlist arrives later, refreshList and the manager receiver do the hand-over
            // instead.
            if (Podcast612.this.playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced by ours;
                // a matching one replaces ours, since it holds the playing state.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Player type 2 is set wherever this activity hands the service a playlist, so
                    // the service sees the same type from every path.
                    audioService.setPlaylist(Podcast612.this.playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (Podcast612.this.playlist.isSamePlaylist(activePlaylist)) {
                    // Taking the service's instance keeps the current index and playback state on
                    // screen in step with what is actually playing, and the adapter is pointed at
                    // it too.
                    Podcast612.this.playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) { adapter.setPlaylist(activePlaylist); }
                }

                // The service is now known, so cache states can be checked against the current
                // track.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) { cacheStatusTask.execute(); }

                // The track starts only when the service is stopped, or paused on another list.
                // autoPlayTrack is consumed once either way, so a later reconnect won't restart the
                // same track.
                boolean canStart = audioService.isStopped() || (audioService.isPaused()
                        && !Podcast612.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: a notification launches with AutoPlayTrack 3. If the service is
                // stopped, or paused on another playlist, track 3 plays; if it is playing our
                // list, nothing starts. Either way autoPlayTrack drops to -1.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // After we auto-start, we no longer need to start from the first song.
                    startFromFirst = false;
                } else if (startFromFirst) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    // After we auto-start, we no longer need to start from the first song.
                    startFromFirst = false;
                }
            }

            // Rebuilds the options menu, so the visibility of goto_current_track is worked out
            // again in onPrepareOptionsMenu now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast612.this.cacheBound = true;

            // The same two calls run in onStart when the service is already bound, so the cache
            // files are selected on every start of this screen.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast612_cache.dat");

            // Reactivates the service only when it already holds a playlist matching ours, so a
            // cache connection never takes over playback of another list.
            if (Podcast612.this.audioService != null
                    && Podcast612.this.playlist != null && Podcast612.this.playlist
                    .matches(Podcast612.this.audioService.getPlaylist())) {
                Podcast612.this.audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                // Lets each row read its download and playing state straight from the cache
                // service.
                adapter.setCacheStatusSource(cacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {cacheStatusTask.execute();}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast612.this.cacheBound = false;

            // The adapter loses its cache source too, so rows stop reading from a service that is
            // no longer bound.
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible, so successive runs
     * make it blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Each run copies the service position onto the seek bar and the time label, then reposts
     * itself after 1000 ms while the service is playing.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00 and
                    // the SeekBar clamps the -1 progress to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter
                                    .formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Reposting only while playing makes the loop end by itself once playback
                    // pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };


    // ===========================================
    // INNER CLASSES
    // ===========================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts from the playback service. They are handled only while this playlist is the
         * one the service holds, so another list's events never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events unless this playlist is the one in the service.
            if (!isPlaylistActive()) { return; }

            // Rows take their state from the service and the cache, so a state change redraws
            // every row.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is in milliseconds; TimeFormatter turns it into the label text, and
                    // 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not shown in this list.
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // The list is refreshed through the state broadcasts.
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error text goes through setTrackTitle, which also stores it in statusText so
                // it is restored after recreation.
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts from the cache service about downloads, deletions and cache files being
         * loaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any change in download status redraws every row, since rows read their state from
            // the cache service.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (Podcast612.this.playlist != null) {
                        Podcast612.this.playlist.indexOfUri(fromUrl);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is reported only for uris found in this playlist, so deletions from
                // other lists stay silent here.
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // If the item is in the current playlist, tell the user so they know what's going on.
                    if(Podcast612.this.playlist != null && Podcast612.this.playlist.indexOfUri(fromUrl) != -1) {
                        Toast.makeText(Podcast612.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Reacts only to the two cache files this screen selects in onStart and in the
                // connection callback; on one of them the states are checked again and the list is
                // redrawn.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename
                        .equals("Podcast612_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {cacheStatusTask.execute();}
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // A null or empty message shows no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast612.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread, corrects each tracked cache entry against the
     * files on disk and against the service's current track, and returns a Boolean telling whether
     * anything changed. onPostExecute redraws the list only when it did.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        public CacheStatusTask() { }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The field is read once into a local, so onStop setting it to null part way through
            // the loop does not affect this run.
            final AudioCacheService cacheService = Podcast612.this.cacheService;

            if (playlist != null && cacheService != null) {
                // Storage and download availability are read once per run rather than once per
                // item.
                final boolean fileAccess = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAccess = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // The empty placeholder stands in for the current item when another list is
                    // playing; isCurrentItem is only ever used together with isPlaylistPlaying, so
                    // its value does not matter in that case.
                    final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = isPlaylistPlaying ? audioService
                            .getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) call in onStop
                    // ends a long list early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only uris the cache service already tracks are corrected; untracked
                            // ones are left alone.
                            if(cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Downloaded items shouldn't claim to be downloaded if they're not.
                                // This code corrects all invalid download states.
                                if (cacheItem.pinned) {
                                    if (!(fileAccess && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (fileAccess && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setState(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads once downloading is possible,
                                // and stop items that claim to play but aren't current.
                                final CacheState itemCacheState = cacheItem.state;
                                // Queued downloads start only when downloading is allowed, and
                                // only for remote items that are not live streams.
                                if (downloadAccess && itemCacheState == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri ,false);
                                    }
                                } else if (itemCacheState == CacheState.PLAYING
                                        || itemCacheState == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any item other than the
                                    // service's current track of this list is stale and becomes
                                    // STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        cacheService.setState(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Override any state connected with actual playing
                            // if it's on the currently-playing track.
                            if (isPlaylistPlaying && isCurrentItem) {
                                CacheState state = CacheState.NONE;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setState(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run; no playing state can be
                    // derived.
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if(cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Downloaded items shouldn't claim to be downloaded if they're not.
                                // This code corrects all invalid download states.
                                if (cacheItem.pinned) {
                                    if (!(fileAccess && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (fileAccess && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setState(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // Auto-boxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            // Skips the redraw when the task was cancelled or found nothing to change.
            if (!isCancelled() && boolResult && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected void onCancelled() { }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist and
         * savePlaylist. The manager hands over the list through its static getCurrentPlaylist
         * rather than in the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays our playlist, or has none.
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Podcast612.this.playlist));

                // Every loaded list starts with repeat OFF and keeps the shuffle mode of the list
                // it replaces, or the service's, or SEQUENTIAL.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                // isActive above was worked out against the list being replaced, so a service that
                // held the old instance still counts as active and receives the new one.
                Playlist newPlaylist = Podcast612_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Podcast612.this.playlist = newPlaylist;
                    Podcast612.this.playlist.repeatMode = repeatMode;
                    Podcast612.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state over to the new
                    // instance before the list is redrawn.
                    syncServicePlaylist(Podcast612.this.playlist);

                    refreshList();
                    // A loaded list is saved back, while an expanded one is not saved here because
                    // the expand request already asks the manager to save after expanding.
                    savePlaylist();

                    if(isActive) {
                        // Make sure that the new playlist is in the service.
                        audioService.setPlaylist(Podcast612.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load yields no playlist, the list is rebuilt by expanding the resource
                // arrays instead.
                expandPlaylist();

            } else if ("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service plays our playlist, or has none.
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Podcast612.this.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast612_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Podcast612.this.playlist = newPlaylist;
                    Podcast612.this.playlist.repeatMode = repeatMode;
                    Podcast612.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Podcast612.this.playlist);

                    refreshList();

                    if(isActive) {
                        // Make sure that the new playlist is in the service.
                        audioService.setPlaylist(Podcast612.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after every expand result, whether or not a playlist came
                // back.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
                        // Only an expand error stops the spinner; other errors leave the screen as
                        // it is.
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


    // ===========================================
    // INTERFACES IMPLEMENTATIONS
    // ===========================================

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }
        Intent intent = new Intent(this, Podcast612_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives only TRACK_INDEX in its intent, so the playlist is published
        // through the manager's static holder before the launch.
        Podcast612_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial as an ActivityLaunchAction rather than
        // started here directly.
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the whole playlist to the service and sends the play action with the
            // playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast612.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    // Analytics
                    buildEventName();
                    getActivityTitleForAnalytics();
                    // Play events are all logged under the same category, action and label.
                    Analytics.trackEvent("Podcast", "Play", "Podcast612");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Podcast612.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast612.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service moves to the previous track;
                // otherwise only the playlist's own cursor moves and the rows are redrawn. With no
                // playlist at all a toast explains why nothing happened.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast612.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same three cases as previous, moving forward with a MANUAL advance reason.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Podcast612.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and anything else, including null,
                // becomes SEQUENTIAL. Only the playlist's field changes here.
                ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                // One Toast is created once and reused, so quick taps replace the message instead
                // of queueing new ones.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ===========================================
    // LIFECYCLE CALLBACKS
    // ===========================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered with this manager in onStart, so it must exist before then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast612_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only when not set yet, so a value already in place is kept.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        // Set when the restored state shows or fetches track info.
        boolean trackInfoPending;

        // Restores what onSaveInstanceState wrote; each key here must match the one used there.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was running at recreation also counts as pending, which makes the
            // playlist load below use a max age of 0.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved error or status line goes back into the title view.
            if (statusText != null) { setTrackTitle(statusText); }
            refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Since this is the root activity, the intent might be from a notification.
        Intent activityIntent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity after rotation never
        // plays the track a second time.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;

        // While the manager is still loading or expanding, no new request is sent; the result will
        // arrive as a broadcast. Only on a fresh launch is expandability worked out again, and the
        // spinner shows if an expand is running.
        if(Podcast612_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast612_track_types, R.array.Podcast612_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Podcast612_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast612_track_types, R.array.Podcast612_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, that is 24 hours, normally, and 0 when track info is
                // showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Create a playlist with a title and a place to save the playlist JSON,
                // and add the data from resources.
                PlaylistExpander pb = new PlaylistExpander(this);
                pb.name = "Podcast612/podcast_playlist_70";
                PlaylistExpander withTracks = pb.addTracks(this, R.array.Podcast612_track_files, R.array.Podcast612_track_titles, R.array.Podcast612_track_descriptions, R.array.Podcast612_track_types);
                withTracks.source = PlaylistSource.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = RepeatMode.OFF;
                withTracks.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast612_Episode";
                playlist = withTracks.build();

                refreshList();
            }
        }

        // Volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout container of the layout set in setContentView.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the screen rotation at creation in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt a running fetch; both references are dropped so its callback
        // has nothing left to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding, not starting: the START action and player type travel in the bind intent, and
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
                    null, Podcast612.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent cacheServiceIntent = new Intent(
                    "com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds, since a
            // started service lives until it is stopped.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound from an earlier start, so only the cache files are selected again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast612_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so every start registers exactly once.
        if (cacheServiceReceiver == null) {
            final IntentFilter dlFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            dlFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            dlFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            dlFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            dlFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            dlFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            dlFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver,
                        dlFilter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter menuFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            menuFilter.addAction("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            menuFilter.addAction("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            menuFilter.addAction("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            menuFilter.addAction("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.broadcast.ERROR");
            menuFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        menuFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes an always-visible action with its icon, or is removed when
        // shareMenuVisible is false.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // The refresh item appears only for expandable lists. A spin requested before the menu
        // existed is applied here; otherwise refreshMenuItem is cleared so the spinner helpers
        // only record the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { // Options Menu
        // The go-to-current-track item is visible only when the service holds this list and the
        // list has a current index other than -1.
        MenuItem scrollToTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (scrollToTrackMenuItem != null) {
            boolean show = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                show = isPlaylistActive && currentIndex != -1;
            }
            scrollToTrackMenuItem.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Created with the activity, so its posts run on the main thread where dialogs and views may
     * be touched.
     */
    private final Handler handler = new Handler();

    private int initialRotation = -1;

    @Override
    protected void onRestart() {
        // On return to an expandable list the manager's last status decides the next step:
        // EXPANDED expands again, SAVED loads with a 24-hour max age, and any other status does
        // nothing.
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus state = Podcast612_PlaylistManager.readStatus(this);
            if(state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows the track info and id 3 the fetch progress. Each is created
        // once here and reused, while onPrepareDialog runs on every showDialog.
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag stops the dialog from being filled again after
                                // a rotation.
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

            case 3: // ProgressDialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch, and removeDialog(3) makes the next showDialog(3)
                // build a fresh dialog whose prepare step starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                // The views are filled only while the dialog is meant to be showing.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the no-title string instead.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field shows its heading, divider and text when non-empty
                        // and hides all three with GONE otherwise; album, year, shoutcast and
                        // description follow the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                            if(artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                            if(artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                        } else {
                            if(artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                            if(artistLine != null) { artistLine.setVisibility(View.GONE); }
                            if(artistText != null) { artistText.setVisibility(View.GONE); }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                            if(albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                            if(albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                        } else {
                            if(albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                            if(albumLine != null) { albumLine.setVisibility(View.GONE); }
                            if(albumText != null) { albumText.setVisibility(View.GONE); }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                            if(yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                            if(yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                        } else {
                            if(yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                            if(yearLine != null) { yearLine.setVisibility(View.GONE); }
                            if(yearText != null) { yearText.setVisibility(View.GONE); }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                            if(shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                            if(shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                        } else {
                            if(shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                            if(shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                            if(shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                            if(descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                            if(descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position once the dialog is laid out.
                                final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if(scroller != null) {
                                    // The scroll is posted so it runs after the dialog is laid
                                    // out; trackInfoScrollY is the saved offset after rotation, or
                                    // 0 for freshly fetched info.
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if(descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                            if(descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                            if(descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                        }
                    }
                }
                break;

            case 3:
                // Showing the progress dialog starts the fetch. A live stream downloads its status
                // page unless its uri equals lastBadHtml, in which case an empty result is shown
                // at once; an asset is read from its file descriptor; any other item is read
                // remotely.
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            Podcast612TrackInfoDownloadListener dlCallback = new Podcast612TrackInfoDownloadListener(this, item);
                            Downloader downloader = new Downloader(dlCallback);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        Podcast612TrackInfoLoadedCallback infoCallback = new Podcast612TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = infoTask;
                            try {
                                String path = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist's folder when one is set: folder
                                // "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);

                                infoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast612ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Podcast612TrackInfoErrorRunnable(this));
                }
                break;

        }
    }

    private boolean isNewHtml(String html) {
        // A null uri returns false, so a live stream without a uri takes the empty-result path.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when a fetch finishes. Fetch references are cleared at once, and the dialog work is
     * posted to the main handler, which removes the progress dialog, fills the fields and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;

                    // DownloadResult.empty() is compared by reference, so only that exact instance
                    // counts as no result.
                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Example: item title "Episode 4" with song title "Live set" gives
                        // "Episode 4", two line breaks, then "Live set".
                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and 0 as offline; listener counts and
                        // bitrate follow, each on its own line.
                        shoutcastText = getString(result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;

                    // Empty strings hide the artist, album and year rows in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which fills the views from the fields
                    // set above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showPermissionDialog(
            final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing by back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package. It
     * is started for result with code 50, and onActivityResult resumes the action from there.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Fall through
                            default:
                                // Kill the values so we don't call it later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Kill the values so we don't call it later.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Applies the mode to the service and the playlist and persists its name under REPEAT_MODE.
     * The toast appears only for a non-empty message; the options menu passes null, so those
     * changes are silent.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    // Get the application's parent activities, if any
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }


    // ===========================================
    // HELPER METHODS FOR APP-SPECIFIC HANDLING
    // ===========================================

    private boolean isPlaylistActive() {
        // True only when both exist and the service holds this same list. The playback receiver
        // and the previous and next buttons depend on it.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String path) {
        final AudioCacheService cacheService = this.cacheService;
        // A missing or empty name counts as absent; otherwise the cache service resolves the name
        // to a full path and the file must exist there.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Carries the service's current track and state over to a reloaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list matches the old instance on screen, only the playback state is
        // copied. When it is neither that nor the same list as the new one, the service is left
        // untouched. Otherwise the playing track is looked up again in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the playing item in the updated list.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // Example: the service plays item "b" at index 1, and the reloaded
                            // list has a new entry on top, so indexOf finds "b" at 2 and the new
                            // list's current index becomes 2.
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists, so the new list is handed over even when the
            // service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Moves the playlist to the position, hands the list to the service and sends the play action.
     * The item comes from the adapter, so without an adapter nothing is sent, though the playlist
     * index has already moved.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter
                .getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, Podcast612.this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                    position);

            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                // Only a non-negative saved progress is sent as the seek position, so a negative
                // value leaves the extra out.
                if (progress >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO",
                            progress);
                }
            }

            startService(serviceIntent);

            titleView = null;

            // The play intent doubles as the bind intent when the connection is gone, so the
            // screen keeps receiving state afterwards.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and a
     * telephony-capable device for ringtones. The first failure shows its toast; passing all
     * starts SetRingtoneService with the item, folder and sound type.
     */
    private void setAudioAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending action first, since the permission answer arrives later in a callback.
     * Without storage permission it either explains and asks again or asks at once; with
     * permission it acts right away and clears the pending values.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission again.
                                        ActivityCompat.requestPermissions(Podcast612.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // Fall through
                                    default:
                                        // Kill the values so we don't call it later.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Kill the values so we don't call it later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission.
                // The callback will handle any actions needed based on the status code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // It's OK to set the ringtone.
            switch(requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used
                // in onRequestPermissionsResult.
                case 1: setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            // The intended action has been resolved, so kill the values so we don't call it again.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for code 1, 2 or 3 sets the sound for the stored track. A denial or empty
        // results do nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The intended action has been resolved, so kill the values so we don't call it again.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The result code is ignored and canWriteSettings is
        // checked directly; when allowed, the storage permission step follows for the stored
        // action.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // Continue the pending action, if it hasn't been cleared.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // No permission.
                // Kill the values so we don't call it later.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is idle, so a running save or expand is not overtaken.
        if(playlistExpandable && !Podcast612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the task's loop at the next item check, and onPostExecute is then
        // skipped.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache source before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // The cache is asked to save before unbinding, while the service reference is still set.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered so broadcasts arriving while stopped never touch views;
        // results missed meanwhile are picked up from the manager's status in onRestart.
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again when needed.
        titleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so the next menu creation does not restart the spinner.
        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here mirror those read in onCreate; changing one side alone loses that value.
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog, so rotation keeps the reader's place in
        // a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and playback state are saved even when the
        // activity is then killed.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyColor) {
        // A swatch color of -1 keeps the previous toolbar color.
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }


    // ===========================================
    // HELPER METHODS FOR USER CONVENIENCE/FEATURES
    // ===========================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Builds the menu for one row. Every entry's id is the row position, which
        // onContextItemSelected passes back to the actions.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service no download or playback entries are added, only Share.
            if (cacheService != null) {
                boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentItem = isActive && playlist.isCurrentIndex(position);
                // Remote items that are not local files and not yet downloaded get the
                // download-style menu; all others get the play-style menu below.
                boolean canDownload = item != null && item.isRemote()
                        && !item.isLocalFile() && !cacheService.isDownloaded(item.uri);

                if (canDownload) {
                    if (cacheMenuEnabled) {
                        String cacheUrl = item.uri;
                        boolean canDownloadItem = false;
                        if(cacheService != null) {
                            CacheState itemState = cacheService.getState(cacheUrl);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it
                            // streams.
                            canDownloadItem = itemState != CacheState.QUEUED
                                    && itemState != CacheState.DOWNLOADING
                                    && itemState != CacheState.DOWNLOADED
                                    && itemState != CacheState.PLAYING;
                        }
                        if (canDownloadItem) {
                            if (cacheService.getState(item.uri) != CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String cancelCacheUrl = item.uri;
                    boolean canCancelDownload = false;
                    if(cacheService != null) {
                        CacheState itemState = cacheService.getState(cancelCacheUrl);
                        canCancelDownload = itemState == CacheState.DOWNLOADING;
                    }
                    if (canCancelDownload) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUrl = item.uri;
                    boolean canStreamItem = false;
                    if(cacheService != null) {
                        CacheState itemState = cacheService.getState(streamUrl);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStreamItem = itemState != CacheState.STREAMING
                                && itemState != CacheState.DOWNLOADING
                                && itemState != CacheState.DOWNLOADED
                                && itemState != CacheState.PLAYING;
                    }
                    if (canStreamItem) {
                        menu.add(MENU_GROUP_STREAM_ONLY, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the current item while the service plays. Stop needs it playing
                    // or paused, with rewind when its position is past 0; other items get rewind
                    // when their saved progress is above 0.
                    boolean canShowPause = isCurrentItem;
                    if (canShowPause && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE_STREAM, position, 0, R.string.audio_context_menu_pause);
                    }

                    boolean canShowStop = isCurrentItem;
                    if (canShowStop && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP_STREAM, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch reads the playlist's copied playback state rather than asking
                    // the service.
                    PlaybackState playbackState = playlist.playbackState;
                    // Play is hidden only for the current item while it is playing, so a paused or
                    // stopped track can be started again.
                    boolean isCurrentlyPlaying = isCurrentItem && playbackState == PlaybackState.Playing;
                    if (!isCurrentlyPlaying) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentItem) {
                        if (playbackState == PlaybackState.Playing
                                || playbackState == PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE_STREAM, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP_STREAM, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache service reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 means the item did not come from a row and goes to
        // super.
        final int requestId = item.getItemId();

        if (requestId != -1){

            switch (item.getGroupId()) {
                // Ringtone-style actions first secure write-settings access, then storage
                // permission; codes 1, 2 and 3 carry the sound type through both steps.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, requestId);
                        } else {
                            requestWriteSettingsThenSet(1, requestId);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, requestId);
                        } else {
                            requestWriteSettingsThenSet(2, requestId);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, requestId);
                        } else {
                            requestWriteSettingsThenSet(3, requestId);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(requestId);
                            if (audioItem != null) {
                                String content = describeItem(audioItem);
                                // An item with nothing to describe is shared as listening to the
                                // app.
                                if (content.length() == 0) {
                                    String deviceName = AppUtils.getAppName(this, themeColor);
                                    content = getString(R.string.listening_to, deviceName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(requestId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download goes out as a DOWNLOAD
                            // intent with AUTOPLAY false; with one, the service is called
                            // directly.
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
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(requestId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones, since PendingIntents with equal intents and equal request
                            // codes are shared.
                            final int playRequest = RequestCodes.next();

                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, requestId, audioItem.title, playRequest);
                            if (playIntent != null) {
                                // The play PendingIntent is handed to the cache service, directly
                                // or in the DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast612");
                            } else {
                                // Without a PendingIntent no download starts and a toast explains
                                // it.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:

                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(requestId);
                        if (audioItem != null) { cacheService.cancelDownload(audioItem.uri); }
                    }
                    break;

                // Stream-only and Play both go through playTrackAt, which resumes from any saved
                // progress.
                case MENU_GROUP_STREAM_ONLY:
                case MENU_GROUP_PLAY:
                    playTrackAt(requestId);

                    // Analytics
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast612");

                    break;

                // Pause acts only on the current item of the list the service holds.
                case MENU_GROUP_PAUSE_STREAM:
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isActive) {
                            final boolean isCurrentItem = playlist.isCurrentIndex(requestId);
                            if (isCurrentItem) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                startService(new Intent(audioService.getPauseAction(), null, Podcast612.this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case MENU_GROUP_STOP_STREAM:
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isActive) {
                            final boolean isCurrentItem = playlist.isCurrentIndex(requestId);
                            if (isCurrentItem) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                startService(new Intent(audioService.getStopAction(), null, Podcast612.this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Rewinding the current item seeks the service to 0 and clears its saved progress;
                // any other item only has its saved progress cleared. Either way the rows are
                // redrawn.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(requestId);
                        boolean resetModifiers = false;
                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(requestId), 0);
                            }
                            resetModifiers = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(requestId), 0);
                            resetModifiers = true;
                        }
                        if (resetModifiers) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    break;

                // Track info first shows the progress dialog, whose prepare step starts the fetch
                // for pendingInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(requestId);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_DOWNLOAD:

                    // Deletion goes to the cache service directly when bound, or as a DELETE
                    // intent otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(requestId);
                        if (audioItem != null) {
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

                default: return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every group handled above counts as consumed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent = null;

        switch (menuItem.getItemId()) {
            // Opens the episode screen at the current track only when the service holds this list
            // and it has a current index; otherwise a toast says there is none.
            case R.id.goto_current_track:
                boolean gotSong = false;

                if (playlist != null && audioService != null) {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (isPlaylistActive && currentIndex != -1) {
                        gotSong = true;
                        intent = new Intent(this, Podcast612_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast612_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (!gotSong) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast612.this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the scroll position before expanding, so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                // Analytics
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast612");

                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;

            // While the service is active, the share text is listening to the now-playing text
            // (skipped when empty or equal to no_track) followed by the item uri. Example:
            // "Episode 4" and "ep4.mp3" give the listening_to text for "Episode 4", a space, then
            // "ep4.mp3".
            case R.id.share:
                String content = "";
                if (audioService != null && audioService.isActive()) {
                    String deviceName = audioService.getNowPlayingText();
                    if (deviceName != null && deviceName.length() > 0 && !deviceName.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, deviceName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    content = describeItem(audioItem);
                }
                // With nothing to describe, the text falls back to listening to the app name.
                if (content.length() == 0) {
                    String deviceName = AppUtils.getAppName(this, themeColor);
                    content = getString(R.string.listening_to, deviceName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
                handled = true;

                break;

            // The shuffle items set the field but leave handled false, so super also receives the
            // selection.
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.shuffleMode = ShuffleMode.SHUFFLE;
                }
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (intent != null) { startActivity(intent); }

        // Unhandled items, and the shuffle items, go on to super.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Order of preference: the playlist's mode, then the service's, then SEQUENTIAL; the
     * playlist's field itself may be null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isPhoneCapable() {
        final TelephonyManager telephone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE blocks setting a
        // ringtone.
        return telephone == null || telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check, so write access is assumed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        String media = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(media);
    }

    /**
     * With flags 0, an existing PendingIntent for an equal intent and the same request code is
     * returned as it is, extras unchanged.
     */
    static PendingIntent createPlayPendingIntent(Context source, Playlist playlist, int index, String title, int requestId) {
        Intent playIntent = createPlayIntent(source, playlist, index, title);
        return PendingIntent.getService(source, requestId, playIntent, 0);
    }

    /**
     * Only the playlist id travels in the intent; the manager prefix and a PendingIntent that
     * loads Podcast612_playlist.json let the service obtain the list itself.
     */
    private static Intent createPlayIntent(Context source, Playlist playlist, int playlistIndex, String title) {
        Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, source, AudioService.class);

        i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlistIndex);
        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        // Only the playlist ID is passed; the playlist itself is not put in the Intent.
        if (playlist != null) {
            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast612_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            i.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast612_PlaylistManager.createLoadIntent(source, "Podcast612_playlist.json");
        PendingIntent playlistIntent = PendingIntent.getService(source, RequestCodes.next(), playlistLoadIntent, 0);
        i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

        return i;
    }

    /**
     * Example: title "Ep 4", album "Show", no artist, a date gives "Ep 4 (Show, <short date>)
     * ep4.mp3", wrapped in the listening_to string. With no title only the uri is used; with
     * neither the string gets an empty value.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";
        if(audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            title = audioItem.title;

            String album = audioItem.album, artist = audioItem.artist;
            String pubDate = audioItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = pubDate != null && pubDate.length() > 0;

            if(hasAlbum || hasArtist || hasDate) {
                title += " (";
                if(hasAlbum) {
                    title += album;
                    if(hasArtist) {
                        title += ", ";
                        title += artist;
                    }
                    if(hasDate) {
                        title += ", ";
                        // The date is parsed and formatted with an abbreviated date only, no time.
                        Date date = DateParser.parse(pubDate);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if(hasArtist) {
                    title += artist;
                    if(hasDate) {
                        title += ", ";
                        Date date = DateParser.parse(pubDate);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if(hasDate) {
                    Date date = DateParser.parse(pubDate);
                    title += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }

            // In this branch title already holds the item title, so a space always separates it
            // from the uri.
            if(title.length() > 0) {
                title += " ";
            }
            title += audioItem.uri;
        } else if(audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            title = audioItem.uri;
        }
        return getString(R.string.listening_to, title);
    }

    private void setTrackTitle(String title) {
        // Stored first so onSaveInstanceState can keep it even when the view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String getSoundTypeName(final int type) {
        int res = 0;
        // Only the three RingtoneManager types are accepted; setAudioAsSound passes nothing else,
        // and any other value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private static String buildEventName() {
        final String firstTag = "Podcast";
        // Returns "podcast_event".
        return firstTag.toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist carrying the name, mode and detail screen through the manager's
     * static holder, then asks the manager to fill it from the resource arrays and save it as
     * Podcast612_playlist.json. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast612_PlaylistManager.class);

        PlaylistExpander pb = new PlaylistExpander(this);
        pb.name = "Podcast612/podcast_playlist_70";
        pb.source = PlaylistSource.MANUAL;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = RepeatMode.OFF;
        pb.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast612_Episode";

        Podcast612_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast612_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast612_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast612_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast612_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME","Podcast612_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The playlist is published before the SAVE intent goes out, because the manager reads it from
     * its static holder rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.action.SAVE", null, Podcast612.this, Podcast612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME","Podcast612_playlist.json");
        Podcast612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
     * expand.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast612.PlaylistManager.action.LOAD", null, Podcast612.this, Podcast612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME","Podcast612_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The first call creates the adapter; later calls swap in the playlist and reattach the cache
     * source. After the scroll is restored, a pending auto-play starts when the service is
     * preparing or paused on another list. Example: autoPlayTrack 2 with the service preparing
     * plays track 2, then autoPlayTrack becomes -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast612);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter otherAdapter = (PlaylistAdapter) adapter;
            if (otherAdapter != null) {
                otherAdapter.setPlaylist(playlist);
                // Make sure the cache status still gets set.
                if(cacheService != null) { otherAdapter.setCacheStatusSource(cacheService); }
            }
        }
        restoreListScroll();

        if(playlist != null && audioService != null) {
            // Start the requested track once both the service and the playlist are there.
            if(autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isPreparing()
                        || audioService.isPaused() && !isActive) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(startFromFirst) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isPreparing()
                        || audioService.isPaused() && !isActive) {
                    playTrackAt(0);
                }
            } else { return; }
            // After we auto-start, we no longer need to start from the first song.
            startFromFirst = false;
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved; this is the value written by
            // saveListState.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if(layoutManager != null) {
            // If there nothing on screen yet, then use 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        // Playback state and current index are stored alongside the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    // ===========================================
    // HELPER METHODS FOR REFRESH SPINNER
    // ===========================================

    private void startRefreshSpinner() {
        // Expanding the action view shows the spinner; without a menu item the request is kept in
        // refreshSpinning and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // The menu isn't created yet; start the spinner when it is.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a request made before the menu existed is dropped.
        refreshSpinning = false;
    }
}
