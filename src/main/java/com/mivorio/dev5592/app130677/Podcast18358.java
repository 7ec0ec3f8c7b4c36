/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes them; the receivers refresh the rows, the seek bar
 * and the playlist as the services and the playlist manager report changes. An expandable playlist
 * is loaded or expanded from resource arrays by the playlist manager service and arrives through
 * PlaylistManagerReceiver; otherwise onCreate builds it directly from the same arrays.
 * Context-menu groups map list rows to download, stream, play, pause, stop, rewind, delete, share,
 * track-info and ringtone actions, with a permission round trip for the ringtone ones. A
 * background CacheSyncTask reconciles cache entries with files on disk and with the player's
 * current track.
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
 * Implements both the PlaylistListener and the PlaylistAdapter click and context-menu callbacks,
 * so row taps arrive in onItemClick and row long-presses in onCreateItemContextMenu, while the
 * transport buttons arrive in onClick.
 */
public class Podcast18358 extends MivorioActivity
        implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Static, so the flag is shared by every instance of this activity; while it is true,
     * onCreateItemContextMenu may offer the download and download-and-play entries for remote,
     * undownloaded rows.
     */
    private static boolean showDownloadAndPlay = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker activityStatics = new MivorioActivity.ParentChecker();


    /**
     * Created and registered with localBroadcastManager in onStart and unregistered and set to
     * null in onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it, and the lifecycle runs onCreate before
     * either, so it is set before any receiver is registered.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Checks the cache entries of the playlist in the background
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * @return whether any cache entry was changed
         */
        @Override
        protected Object doInBackground(Object[] unusedParams) {
            // The fields are read once so the whole pass works on the same playlist and services.
            final Playlist playlist = Podcast18358.this.playlist;
            final AudioCacheService cacheService = Podcast18358.this.cacheService;
            final AudioService audioService = Podcast18358.this.audioService;

            // With no playlist or no cache service there is nothing to reconcile, so the pass
            // reports no change and onPostExecute leaves the rows alone.
            if (playlist == null || cacheService == null) {
                return Boolean.valueOf(false);
            }

            // Storage availability and the download setting are sampled once per pass; a change
            // during the loop is seen by the next updateCacheStates call.
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadsAllowed = StorageUtils.isDownloadAllowed();
            // Set whenever a pass writes pin or state data, so onPostExecute knows whether to
            // rebind the rows.
            boolean changed = false;

            // With a bound player the loop also aligns the PLAYING, STREAMING and PAUSED states
            // with the player; without one, the else branch runs only the pin and download
            // reconciliation, since there is no current track to compare against.
            if (audioService != null) {
                boolean thisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // When another playlist is playing, currentTrack becomes AudioItem.empty(); every
                // use of sameItem below is paired with thisPlaylistPlaying, so the outcome of that
                // comparison is then never acted on.
                AudioItem currentTrack = thisPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                int nTracks = playlist.size();
                // isCancelled() is tested before each track, so a cancel from updateCacheStates or
                // onStop ends the pass early and its result does not refresh the list.
                for (int idx = 0; idx < nTracks && !isCancelled(); ++idx) {
                    AudioItem track = playlist.getItem(idx);
                    if (track != null) {
                        String itemUri = track.uri;
                        boolean sameItem = track.isSameAs(currentTrack);

                        // Only URIs the cache already tracks get the pin and queue checks; an
                        // untracked current track still reaches the state update further down.
                        if (cacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = cacheService.getItem(itemUri);

                            // Pinned and DOWNLOADED form a pair: a pinned entry whose file is gone
                            // or whose storage is unmounted is unpinned, and an unpinned
                            // DOWNLOADED entry is pinned when its file exists or reset to NONE
                            // when it does not.
                            if (cacheItem.pinned) {
                                // Make sure the downloaded file is still there.
                                if (!storageAvailable || !fileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && fileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(itemUri, true);
                                } else {
                                    // fix the state
                                    cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }

                                // Both outcomes of the DOWNLOADED branch count as a change, so
                                // pinning an existing file also rebinds the rows.
                                changed = true;
                            }

                            // A second check, separate from pinning, runs on the state held by
                            // this CacheItem: queued entries get a download started and stale
                            // playing or streaming entries are stopped.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A QUEUED item is handed to download(uri, false) only when downloads
                            // are allowed and it is remote and not a live stream; local and live
                            // items stay QUEUED.
                            if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    cacheService.download(track.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // Only the current track can be playing or streaming.
                                if (!thisPlaylistPlaying || !sameItem) {
                                    // Moving to STOPPED clears a playing or streaming marker left
                                    // on a row that is no longer the player's current track, for
                                    // example after the player switched to another playlist.
                                    cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If the item is the current track, make sure the state is right.
                        if (thisPlaylistPlaying && sameItem) {
                            // Player state maps to cache state: playing while streaming gives
                            // STREAMING, playing otherwise gives PLAYING, paused gives PAUSED, and
                            // any other player state leaves the entry untouched through the null
                            // value.
                            CacheItem.CacheState newCacheState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newCacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newCacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                newCacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                newCacheState = null;
                            }

                            // Any non-null state counts as a change, even when it equals the
                            // stored one, so a pass made while this playlist's track is playing or
                            // paused ends with a row refresh.
                            if (newCacheState != null) {
                                cacheService.setState(itemUri, newCacheState);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Same pin and download reconciliation as the first half of the branch above, run
                // when no player is bound.
                int nTracks = playlist.size();
                for (int idx = 0; idx < nTracks && !isCancelled(); ++idx) {
                    AudioItem track = playlist.getItem(idx);
                    if (track != null) {
                        String itemUri = track.uri;

                        if (cacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = cacheService.getItem(itemUri);

                            if (cacheItem.pinned) {
                                if (!storageAvailable || !fileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && fileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(itemUri, true);
                                } else {
                                    // fix the state
                                    cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returned as a Boolean on every path, which the cast in onPostExecute expects.
            return Boolean.valueOf(changed);
        }

        /**
         * Nothing to undo on cancel; the rows are simply not refreshed.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list if anything was changed.
         *
         * @param result result passed from doInBackground()
         */
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns Boolean.valueOf on every path, so the value is never null and
            // the unboxing in the condition below cannot fail.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Rebinds every row so the cache states written by the pass show up.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the player's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts through LocalBroadcastManager, which delivers on the main
     * thread, so the handler may touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If another playlist is playing, there's no point in doing these
            // updates.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A player state change rebinds every row so their displayed state follows the player.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value feeds seekBar.setProgress and TimeFormatter.formatMillis, so
                    // the bar uses the units of the time label; a missing extra gives 0.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // The time view is looked up once and cached; if the layout lacks
                    // R.id.time_current the lookup repeats on later broadcasts.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // A player error replaces the title line through setStatusText, which also stores
                // the text so onSaveInstanceState keeps it across recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the cache service's STATUS_CHANGE, DOWNLOADED, ALREADY_IN_CACHE, DELETED, LOADED,
     * CANCELLED and ERROR broadcasts registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldSendProgressUpdates();
            String action = intent.getAction();

            // A status change rebinds every row so download progress and cache state show the
            // service's values.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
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
                        // indexOfUri returns -1 for URIs outside this playlist, so only deletions
                        // of this playlist's files show the toast.
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast18358.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // Only cache files used by this activity matter here.
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null) {
                    // Accepts the two cache files this activity sets up in cacheConnection and
                    // onStart: audio_cache.dat as the current file and Podcast18358_cache.dat
                    // loaded unless already marked.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast18358_cache.dat")) {
                        // After a cache file loads, its entries may differ from what the rows
                        // show, so a sync pass runs and the rows are rebound at once.
                        updateCacheStates();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // Empty or absent error text shows no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast18358.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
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
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. An unbound service
                // gives false; a bound service with no playlist counts as playing this one.
                // Example: service bound, getPlaylist() null, so true, and the new playlist is
                // handed to the service below.
                boolean currentlyPlaying = audioService == null
                        ? false : audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist);
                // Repeat mode resets to OFF, while getPlaybackOrder still reads the old playlist,
                // so the user's shuffle choice carries over into the replacement.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                // The manager hands its result through a static slot; null leaves the current
                // playlist in place and skips the rest of the branch.
                Playlist newPlaylist = Podcast18358_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Replace the playlist.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    // copy state from service to playlist.
                    mergePlaylistState(playlist);

                    // Rebinds or creates the adapter for the new playlist and may start a pending
                    // auto-play.
                    refreshList();

                    // Only the LOADED branch saves here; the EXPANDED branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();

                    // When the old playlist was the service's, the service is pointed at the
                    // replacement object so it keeps working on the list the rows show.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayEnabled();
                    isLoggingEnabled();
                    shouldSendProgressUpdates();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist falls back to expanding it from the resource
                // arrays, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same capture as in the LOADED branch: computed before the field is replaced.
                boolean currentlyPlaying = audioService == null
                        ? false : audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast18358_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Replace the playlist.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    // copy state from service to playlist.
                    mergePlaylistState(playlist);

                    refreshList();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    shouldSendProgressUpdates();
                    supportInvalidateOptionsMenu();
                }

                // Stopped whether or not a playlist arrived, so an expansion that yields nothing
                // still ends the refresh animation.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
     * Last text shown on the title line, saved in onSaveInstanceState and reapplied in onCreate.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; the bind completes
     * after onStart returns, so code reading it checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * cacheBound marks a live connection and cacheBindRequested a bind in flight; onStart binds
     * only when both are false, and onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Holds the latest sync pass only; updateCacheStates cancels the previous one before replacing
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's scroll offset and texts live in fields and are saved in
     * onSaveInstanceState, so a recreated activity rebuilds the dialog with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; saved as a Parcelable so onCreate knows a fetch was
     * running and loads the playlist with a maxAge of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream URI in isNewHtml; volatile, so a write made on another thread is
     * visible to main-thread reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it chooses
     * between manager loading and direct building, and lets onStop and onRestart save or reload
     * through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, playing track 0 starts once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Captured in onCreateOptionsMenu while the refresh action is kept; null when the menu has not
     * been built or the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh started before the menu existed, so onCreateOptionsMenu can start the
     * animation once the item appears; saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    private CacheStatusSource playlistTask;

    /**
     * -1 marks an unset colour; onCreate replaces it with the theme's accent colour.
     */
    private int themeColor = -1;
    /**
     * -1 means no ringtone request is pending; otherwise the type holds a MY_PERMISSIONS_* code
     * and the item a playlist position, both kept across the permission or settings round trip.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private SeekBar seekBar;
    /**
     * Looked up lazily on first use and cached.
     */
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * One Toast reused by the shuffle and repeat messages, so repeated taps update one toast
     * rather than creating several.
     */
    private Toast toast = null;
    private int defaultTextColor = -536870913;
    private int defaultAccentColor = -536870913;

    /**
     * Same pair as cacheBound and cacheBindRequested, for the player service.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    /**
     * Stored from onToolbarSwatchReady when the colour is not -1.
     */
    private int toolbarColor;

    /**
     * The ringtone, notification and alarm context groups act only while their flag is true; the
     * share flags gate the share row entry and the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Alternates the time view's visibility each time blinkTask runs.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * whichever of refreshList or onServiceConnected first sees both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent; callers pass a fresh code from
     * RequestCodes.next(), since PendingIntents that differ only in extras would otherwise be
     * matched as one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent serviceIntent = buildPlayIntent(context , playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds the PLAY request for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, an optional title, and a PendingIntent
     * asking the playlist manager to load Podcast18358_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                null, context, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast18358_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        final String filename = "Podcast18358_playlist.json";
        Intent playlistLoadIntent = Podcast18358_PlaylistManager.createLoadIntent(context, filename);
        // The load PendingIntent takes its own request code so it is not matched with the play
        // PendingIntent.
        PendingIntent playlistLoadedIntent = PendingIntent.getService(context,
                RequestCodes.next(), playlistLoadIntent, 0);
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", playlistLoadedIntent);
        return serviceIntent;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder's serviceReference; if that yields null,
            // the playlist block below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
            isLoggingEnabled();

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this activity's playlist.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(shouldSendProgressUpdates());
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(shouldSendProgressUpdates());
                    shouldSendProgressUpdates();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                shouldSendProgressUpdates();
                // Once the player is known, a sync pass can align the PLAYING, STREAMING and
                // PAUSED states with it.
                updateCacheStates();

                // Auto-play starts only when the player is stopped, or paused on another playlist;
                // a pause on this playlist is left for the user. Example: paused on this playlist
                // with autoPlayTrack 3, so no playTrack, yet autoPlayTrack still resets to -1.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The goto_current_track item depends on the service, so the menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Marks audio_cache.dat as current and loads this activity's cache file unless it is
            // already marked; LOADED broadcasts naming either file trigger a resync in
            // AudioCacheServiceReceiver.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadCacheFileIfNotMarked("Podcast18358_cache.dat");
            shouldSendProgressUpdates();

            // If this playlist is already playing, have the player send its progress.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // If the adapter is in the list, give it the cache service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }

            // With the cache service available, the sync pass can run on this playlist.
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Detaching the adapter from the cache source stops rows from querying a disconnected
            // service.
            playlistTask = null;
            shouldSendProgressUpdates();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    @Override
    protected void setContentView() {
        // onCreate finds R.id.recycler right after super.onCreate, so the base class must apply
        // this layout during its onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the player position onto the seek bar and time label, reposting itself every 1000 ms
     * while the player plays; it stops once the player is paused or stopped, or when audioService
     * or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 marks an unknown position: the label shows 0:00 and the bar receives -1,
                    // which ProgressBar clamps to its minimum.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        // Posting through seekBar queues the next run on the main thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    // Toggles the visibility of the current time view each time it runs.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // blinkOn flips only when the view exists; it starts false, so the first run hides the
            // view and the next shows it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and telephony
     * for the ringtone type. The first failure shows a toast; otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            String sound = getRingtoneLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, sound), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // An out-of-range position gives null instead of calling getItem.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    String sound = getRingtoneLabel(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, sound), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; callers in this class pass TYPE_RINGTONE,
     * TYPE_ALARM or TYPE_NOTIFICATION.
     */
    private String getRingtoneLabel(int type) {
        int labelResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            default:
                // Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether the parent is reachable, with the "material" key.
        return activityStatics.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast18358_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the list, restores saved dialog and refresh state, reads any auto-play request, then
     * obtains a playlist either through the manager or directly from resource arrays. Services are
     * bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18358_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a relayout when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        // True when a track-info fetch was running before recreation; together with
        // showingTrackInfo it makes the playlist load with a maxAge of 0.
        boolean propagateDownload = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                propagateDownload = true;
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

            // Stored under StartProgressWhenActionReady so an animation that was waiting for the
            // menu is started once the menu is built.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent's auto-play request is read only on a fresh start; after recreation
        // autoPlayTrack stays -1, so rotating does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives through PlaylistManagerReceiver; needRefreshAction is recomputed only on a fresh
        // start because otherwise it was restored above.
        if (Podcast18358_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18358_track_types,
                        R.array.Podcast18358_track_files);
            }
            if (Podcast18358_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18358_track_types,
                    R.array.Podcast18358_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when the info dialog was showing or being fetched, otherwise one
                // day: 24 × 3600 × 1000 = 86,400,000 ms, the same value onRestart passes.
                loadPlaylist(showingTrackInfo || propagateDownload ? 0L
                        : 24L * 3600L * 1000L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.name = "Podcast18358/podcast_playlist_10";
                // The tracks come from four parallel resource arrays, and the playlist is
                // configured on the expander that addTracks returns.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Podcast18358_track_files,
                        R.array.Podcast18358_track_titles,
                        R.array.Podcast18358_track_descriptions,
                        R.array.Podcast18358_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getPlaybackOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast18358_Episode";
                // The playlist built here is shown at once through refreshList; this branch sends
                // nothing to the manager.
                playlist = trackExpander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if (display != null) {
            // Rotation is read from the default display when one is available.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog swap to handler so it runs on
     * the main thread whichever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_PROGRESS_DIALOG);

                    // Fills the dialog fields before showDialog, since onPrepareDialog reads them
                    // when the dialog is shown.
                    fillStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Example: title "Radio" and song "Song" give
     * "Radio", two line separators, then "Song"; the status, listener, peak, max and bitrate lines
     * form the shoutcast section. Without a result only the title is set and the section stays
     * empty, so onPrepareDialog hides it.
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // Compared by reference with DownloadResult.empty(), the value passed when no metadata was
        // fetched.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle()
                    : item.title;

            StringBuilder shoutcastBuilder = new StringBuilder();
            // Any non-zero status reads as online, 0 as offline.
            shoutcastBuilder.append(getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            shoutcastBuilder.append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners)));
            shoutcastBuilder.append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners)));
            shoutcastBuilder.append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners)));
            shoutcastBuilder.append(separator);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate)));
            shoutcastText = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blank for streams, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist; then scrolls to the
     * saved row and, with a bound service, starts any pending auto-play.
     */
    private void refreshList() {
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
                    R.layout.podcast_list_row_podcast18358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // The cache source is only replaced when the service is bound; a new adapter
                // receives cacheService as it stands, possibly null.
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }

        // Scroll to saved position
        restoreListPosition();

        // Start a pending auto-play, unless this playlist is already playing or paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same idle rule as in playerConnection: play only when the player is stopped, or
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared after one attempt whether or not playback started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request, the method ends here and autoPlayPending keeps
                // its value.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle mode comes from the playlist first, then the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode orderMode = null;
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            } else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    private void restoreListPosition() {
        // Scrolls to the row index savePlaybackState stored under listIndex in this activity's
        // preferences, 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playback state name
     * and current index; commit() writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == RecyclerView.NO_POSITION) {
                newIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it on the title view, which is looked up
     * lazily.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * True only when a service is bound and it holds the same playlist as this activity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 (M) writing system settings needs Settings.System.canWrite; before it the answer
     * is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshAnimating, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void startRefreshAnimation() {
        refreshAnimating = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Start once the menu item exists.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and clears the pending flag in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the playlist, persists its name under REPEAT_MODE, and
     * shows a non-empty message through the shared toast; menu callers pass null and change the
     * mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save it in preferences
        final String KEY_REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            Toast t = toast;
            if (message != null && message.length() > 0) {
                if (t == null) {
                    toast = t = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }

                if (t != null) {
                    t.setText(message);
                    t.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                              DialogInterface.OnClickListener listener,
                              DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Records the pending request, then: with storage permission granted it sets the sound at
     * once; when a rationale is due it asks through a dialog first; otherwise it requests the
     * permission with requestCode, so onRequestPermissionsResult can tell the sound type from the
     * code.
     */
    private void startRingtoneSetting(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = position;

        int writePermissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds requestCode here, so
                                        // the request code matches the direct request below.
                                        ActivityCompat.requestPermissions(Podcast18358.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Each MY_PERMISSIONS_* code maps to its RingtoneManager type; an unknown code does
            // nothing.
            switch (requestCode) {
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the direct path, since no callback follows.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * After a confirmation dialog, opens the system write-settings screen for this package; the
     * pending request is cleared on cancel or the negative button.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = position;

        // The result arrives in onActivityResult().
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package: URI opens the screen for this app's own entry.
                                    intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The grant is read from canWriteSettings rather than resultCode; if granted with a
        // request pending, the storage permission step follows, otherwise the pending request is
        // cleared.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    startRingtoneSetting(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults or a denial sets no sound; codes other than the three ringtone ones go
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every branch, including the default one.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Opens the episode screen for the tapped row; the playlist goes through the manager's static
     * slot rather than the intent, and the launch runs through AdLoader.showInterstitial.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast18358_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast18358_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this,
                new ActivityLaunchAction(this, intent));
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id;
     * onContextItemSelected reads them back the same way.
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
                boolean isCurrentTrack = true;

                // Remote rows that are neither assets nor downloaded get download and stream
                // actions; every other row gets play-oriented actions and, when downloaded,
                // delete.
                if (item != null && item.isRemote() && !item.isAsset() && !cacheService.isDownloaded(item.uri)) {
                    if (showDownloadAndPlay) {
                        if (canDownloadItem(item.uri)) {
                            // Download-and-play is hidden while the item is streaming; plain
                            // download is still offered.
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_GROUP_ID,
                                        position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_GROUP_ID,
                                    position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (isItemDownloading(item.uri)) {
                        menu.add(CANCEL_DOWNLOAD_GROUP_ID,
                                position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    if (canStreamItem(item.uri)) {
                        menu.add(STREAM_GROUP_ID,
                                position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack stays true only when the service holds this playlist and the
                    // row is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    // isCurrentTrack implies audioService is non-null, so these calls are covered
                    // by it.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_GROUP_ID,
                                position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_GROUP_ID,
                                position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP_ID,
                                    position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP_ID,
                                position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    // This branch reads playlist.playbackState, which mergePlaylistState copies
                    // from the service, instead of asking the service.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered unless this row is the current track and the playlist state
                    // is Playing.
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_GROUP_ID,
                                position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_GROUP_ID,
                                    position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_GROUP_ID,
                                    position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP_ID,
                                    position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP_ID,
                                position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(DELETE_GROUP_ID,
                                position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is offered for every valid row while shareEnabled is true.
            if (shareEnabled) {
                menu.add(SHARE_ITEM_GROUP_ID,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Share is shown as an action when shareMenuShown is true; the refresh item is kept and
     * captured only when needRefreshAction is true, and a pending animation starts as soon as the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the current index; pause and stop
     * go to the service directly; previous and next go through the service only while it plays
     * this playlist, otherwise they move the playlist's own index and rebind the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent svcIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(svcIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18358");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; only playlist.shuffleMode is written,
                // and unlike repeat mode nothing goes to preferences.
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                String message;
                if (orderMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    orderMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = orderMode;
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(message);
                toast.show();
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
                // playlist or mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : getRepeatModeDefault();

                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handled items return true; others, including the shuffle items, which leave result false,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.preferences:
            {
                Intent settings = new Intent(this, PodcastPreferences.class);

                startActivity(settings);

                result = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first, so refreshList can scroll back to it after the
                // expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18358");

                result = true;
                break;
            }
            // The break inside the if skips the toast; every other path shows no_current_track.
            case R.id.goto_current_track:
                int index = -1;

                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();

                    if (playingThisPlaylist && index != -1) {
                        Intent sectionList = new Intent(this, Podcast18358_Episode.class);
                        sectionList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        sectionList.putExtra("TRACK_INDEX", index);
                        Podcast18358_PlaylistManager.setLoadedPlaylist(playlist);

                        startActivity(sectionList);

                        result = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Prefers the active service's now-playing text and current URI, then the playlist's
            // current item through buildShareText, and finally a generic listening-to text with
            // the app name.
            case R.id.share: {
                String shareItemText = "";

                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareItemText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareItemText.length() > 0) {
                            shareItemText += " ";
                        }
                        shareItemText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareItemText = buildShareText(playlist.getCurrentItem());
                }

                if (shareItemText.length() == 0) {
                    shareItemText = getString(R.string.listening_to, AppUtils.getAppName(this,
                            themeColor));
                }

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareItemText);

                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svcIntent);
                }
                result = true;
                break;
            }

            // Menu repeat choices pass a null message, so they change the mode without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the playlist only and leave result false.
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            default:
                break;
        }

        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist goes through the manager's static slot; the intent only names the file to
     * write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.action.SAVE", null, this,
                Podcast18358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast18358_playlist.json");
        Podcast18358_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file with the given maxAge in milliseconds; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.action.LOAD", null, this,
                Podcast18358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast18358_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Seeds the static slot with a playlist built from a configured expander with no addTracks
     * call, sends the four resource array ids for the manager to expand, asks it to save
     * afterwards, and starts the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast18358_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast18358/podcast_playlist_10";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast18358_Episode";
        Podcast18358_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast18358_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast18358_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast18358_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast18358_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast18358_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Cancels a running info fetch so its callback does not touch a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause keeps the list position and playback state even if the process is
        // later killed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists only, the manager's last recorded status decides whether to expand
     * again or reload the saved file with the one-day age limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // Continue whatever the playlist manager last did.
            PlaylistStatus status = Podcast18358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated with a retained instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is only read from the view while the info dialog is showing; otherwise no
     * key is written and onCreate's getInt default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService unless a bind is live or in flight, and registers
     * the four local receivers once each.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast18358_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast18358.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Order matters: the playlist is saved, the sync task cancelled, the player unbound, the
     * adapter detached, and requestSaveCache called while cacheService is still set, before the
     * cache unbind nulls it; receivers are removed last.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; expandPlaylist already asks for a save
        // afterwards.
        if (playlistExpandable && !Podcast18358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again when next needed.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // -1 means no colour was found, so the previous value stays.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    private static String buildEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show "go to current track" only while this playlist has a current track playing.
        MenuItem scrollMenuItem = menu.findItem(R.id.goto_current_track);
        // Visible only when the service holds this playlist and the playlist has a current index.
        if (scrollMenuItem != null) {
            boolean playingThisPlaylist = playlist != null && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            scrollMenuItem.setVisible(playingThisPlaylist && playlist.getCurrentIndex() != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs each time showDialog is called. For TRACK_INFO_DIALOG each section shows its heading,
     * line and text only when its text is non-empty, otherwise all three are GONE; for
     * TRACK_PROGRESS_DIALOG it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
            } break;

            case TRACK_PROGRESS_DIALOG: {
                // The fetch reads pendingItem as it stands when the dialog is shown;
                // onContextItemSelected sets it just before showDialog.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // A live stream fetches metadata with Downloader unless its URI equals
                    // lastBadHtml; in that case the info dialog opens at once with an empty
                    // result, showing only the title and description.
                    if (item.type.isLiveStream()) {
                        boolean newHtml = isNewHtml(item.uri);

                        if (newHtml) {
                            pendingItem = item;

                            Downloader.DownloadListener streamListener = new Podcast18358TrackInfoDownloadListener(this, item);

                            Downloader task = new Downloader(streamListener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        return;
                    }

                    pendingItem = item;

                    // The listener may be called off the main thread, so it clears the fetch state
                    // and posts the field updates and dialog swap to handler.
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                                      final String artist, final String year) {
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_PROGRESS_DIALOG);

                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // An asset is opened through AssetManager, prefixed with the playlist folder
                    // when one is set. Example: folder "audio" and uri "ep1.mp3" give
                    // "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        currentTask = task;

                        try {
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_PROGRESS_DIALOG);

                                        Toast.makeText(Podcast18358.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Other items are read from their URI by RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(infoListener);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // With no pending item the progress dialog is removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_PROGRESS_DIALOG = 3;

    /**
     * Called once per id until removeDialog; removing the progress dialog each time means it is
     * rebuilt for the next fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
            }

            break;

            case TRACK_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a fetch is running; it stops the task and removes
                        // the dialog so a later showDialog builds a fresh one.
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;

                            removeDialog(TRACK_PROGRESS_DIALOG);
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

    /**
     * A download is possible unless the item is already queued, downloading, downloaded or
     * playing; false without a cache service.
     */
    private boolean canDownloadItem(String uri) {
        CacheItem.CacheState state;
        return cacheService != null
                && (state = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    private boolean isItemDownloading(String uri) {
        return cacheService != null && cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded or
     * playing; false without a cache service.
     */
    private boolean canStreamItem(String uri) {
        CacheItem.CacheState state;
        return cacheService != null
                && (state = cacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Called from CacheSyncTask's background thread, so the field is copied once and the null
     * check and file lookup use the same reference.
     */
    private boolean fileExists(String fileName) {
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void updateCacheStates() {
        // Each call cancels the previous pass and starts a new one on AsyncTask's shared serial
        // executor. The field keeps only the latest task, and that is the one onStop() cancels.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean shouldSendProgressUpdates() {
        return true;
    }

    /**
     * Aligns destPl with the service. If the service's playlist matches the activity's playlist,
     * only the playback state is copied. Otherwise, when it is the same playlist as destPl, the
     * service's current item is found in destPl and made current; when it is not, the method
     * returns without touching the service.
     */
    private void mergePlaylistState(Playlist destPl) {
        if (audioService != null && destPl != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(destPl)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is kept only if it still names the service's current
                    // item; otherwise destPl is searched by item, then by URI. Example: index 4
                    // holds another episode, the current one is found at 2, so destPl's current
                    // index becomes 2.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = destPl.indexOf(currentItem);
                            if (index == -1) {
                                index = destPl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves destPl's current index unchanged.
                    if (destPl.isValidIndex(index)) {
                        destPl.setCurrentIndex(index);
                    }
                }
                destPl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(destPl);
            audioService.playerType = 2;
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String href) {
        return href != null && !href.equals(lastBadHtml);
    }

    /**
     * Builds "listening to" text from the title, an optional parenthesised artist, album and date,
     * then the URI. Example: title "Ep", artist "Host", album "Show", no date gives "Ep (Host,
     * Show)" then a space and the uri; a missing title uses the uri alone.
     */
    private String buildShareText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date through DateUtils.
                            Date parsedDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                Date parsedDate = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date parsedDate = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                trackName = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * The row position comes from the item id and the action from the group id, as set in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone groups need write-settings access first, then storage permission
                // through startRingtoneSetting.
                case SET_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSetting(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsThenSet(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;
                case SET_NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSetting(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsThenSet(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    result = true;
                    break;
                case SET_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSetting(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsThenSet(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    result = true;
                    break;
                // Showing the progress dialog triggers the fetch in onPrepareDialog, which reads
                // pendingItem.
                case SHOW_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            pendingItem = infoItem;
                            showDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                    result = true;
                    break;
                case SHARE_ITEM_GROUP_ID:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        int errorResId = -1;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = buildShareText(shareItem);
                                // buildShareText wraps its text in the listening_to string, so a
                                // length of 0 can only come from that resource.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }

                        } else {
                            errorResId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast toast = Toast.makeText(this, errorResId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    result = true;
                    break;
                // Download-and-play attaches a play PendingIntent with a fresh request code; a
                // bound cache service gets it directly, otherwise a DOWNLOAD intent starts the
                // service with the AUTOPLAY extras.
                case DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Playback starts through this intent once the download is done.
                            int menuRequestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this,
                                    playlist, position, audioItem.title, menuRequestCode);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(svcIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast18358");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                // Plain download for remote, non-live items, through the bound service or a
                // DOWNLOAD intent when unbound.
                case DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case CANCEL_DOWNLOAD_GROUP_ID:
                    // Cancelling needs a bound cache service; without one the request does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case STREAM_GROUP_ID:
                case PLAY_GROUP_ID:
                    // Stream and play both go through playTrack, which resumes from any saved
                    // progress.
                    playTrack(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18358");
                    result = true;
                    break;
                case PAUSE_GROUP_ID:
                    // Pause and stop act only on the current track of this playlist in the
                    // service; other rows do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    result = true;
                    break;
                case STOP_GROUP_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
                case REWIND_GROUP_ID:
                    // The current track is sought to 0 and its saved progress cleared; any other
                    // row only has its saved progress cleared, then the rows are rebound.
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
                    result = true;
                    break;
                case DELETE_GROUP_ID:
                    // A bound cache service deletes directly; otherwise a DELETE intent starts the
                    // service to do it.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", playlistItem.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    break;
            }
        }

        return result ? result : super.onContextItemSelected(item);
    }

    /**
     * Group ids select the context action and differ from each other; the item id carries the row
     * position.
     */
    private static final int SET_RINGTONE_GROUP_ID = 1;
    private static final int SET_NOTIFICATION_GROUP_ID = 2;
    private static final int SET_ALARM_GROUP_ID = 3;
    private static final int SHARE_ITEM_GROUP_ID = 4;
    private static final int SHOW_TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int STREAM_GROUP_ID = 14;
    private static final int PLAY_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int REWIND_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    /**
     * Used as permission request codes and stored in pendingPermissionType;
     * REQUEST_CODE_WRITE_SETTINGS, 50, marks the settings screen's result in onActivityResult.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Moves the playlist's current index, then, with a bound service and an item at that row,
     * hands the service this playlist and starts PLAY at the position, adding SEEK_TO when the
     * cache holds a progress of 0 or more.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even without a service, so the rows show the chosen track as
            // current.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, which shares this playlist after refreshList.
        AudioItem item = adapter != null
                ? adapter.getItem(position)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent svcIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);

            // Resume from the saved position, if any.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    svcIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                }
            }

            startService(svcIntent);
            // Cleared so the next setStatusText looks the view up again.
            titleView = null;

            // If the player connection was lost, the activity binds again with the same intent so
            // later calls reach the service.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }
}
