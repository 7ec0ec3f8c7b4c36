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
 * The activity is its own listener for toolbar buttons, list row clicks and row context menus, so
 * the adapter is created with this as all three callbacks and every row event lands in
 * onItemClick, onCreateItemContextMenu or onClick below.
 */
public class Podcast12001
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistListener.ItemClickListener,
                   PlaylistListener.ContextMenuListener,
                   PlaylistAdapter.AdapterClickListener,
                   PlaylistAdapter.AdapterContextListener {

    /******************************************************************
     * Constants, Nested Types
     ******************************************************************/
    private static boolean downloadAndPlayEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as switch keys in
     * requestRingtoneWithPermission and onRequestPermissionsResult, so each maps to one
     * RingtoneManager type. REQUEST_SYSTEM_WRITE_PERMISSION is a separate startActivityForResult
     * code handled in onActivityResult; the four values must stay distinct.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int REQUEST_SYSTEM_WRITE_PERMISSION = 50;

    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill the right dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each row menu item uses one of these as its group and the track
     * index as its item id, and onContextItemSelected switches on the group, so the values must
     * not collide with one another.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_STREAM = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE = 19;

    /**
     * The type string feeds getActivityTypeForAnalytics and getAnalyticsEvent; the title string is
     * the label passed to Analytics.trackEvent.
     */
    private static final String activityTypeForAnalytics = "Podcast";
    private static final String activityTitleForAnalytics = "Podcast12001";

    /**
     * Background pass that brings cache entries for this playlist in line with the files on disk
     * and with the audio service's current track. doInBackground returns a Boolean that is true
     * when any entry was changed, and onPostExecute redraws the list only in that case. onStop
     * cancels it, and the loops check isCancelled on every step.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true by any change below that the rows should show; stays false when the
            // playlist or cache service is missing.
            boolean result = false;
            // The field is copied once, so the loop keeps using the same service object even if
            // onStop sets the field to null while this runs.
            final AudioCacheService cacheService = Podcast12001.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Storage and download-all settings are read once per run and used for every
                // track.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAll = StorageUtils.isDownloadAllowed();
                boolean playlistPlaying;
                boolean trackPlaying;
                CacheItem cacheItem;
                // With an audio service bound, entries are also matched against live playback;
                // without one, only file checks are made (the else branch below).
                if (audioService != null) {
                    // True only when the service holds this same playlist; otherwise no track here
                    // is treated as the playing one.
                    playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist isn't the one in the service, currentTrackItem stays the
                    // empty item, so isSameAs below compares against that placeholder.
                    AudioItem currentTrackItem = AudioItem.empty();
                    if (playlistPlaying) {
                        currentTrackItem = audioService.getCurrentItem();
                    }
                    // audioService exists -- if it's playing this playlist, pay more attention to who is
                    // streaming now -- deactivate others
                    int length = playlist.size();
                    // The loop stops early once the task is cancelled; whatever changes were made
                    // so far stay made and the partial result is still returned.
                    for (int index = 0;
                         index < length && ! isCancelled();
                         index ++) {
                        AudioItem item = playlist.getItem(index);
                        // Null items are skipped, so they never get cache entries here.
                        if (item == null) { continue; }

                        // The item uri is the cache key for every cache call in this task.
                        String key = item.uri;
                        trackPlaying = item.isSameAs(currentTrackItem);

                        // get current cache item state, if any
                        boolean cached = cacheService.isTracked(key);
                        if (cached) {
                            cacheItem = cacheService.getItem(key);
                            // A pinned entry must have its file: when storage is unavailable, the
                            // file name is empty or the file is gone, the entry is unpinned and
                            // the change is reported.
                            if (cacheItem.pinned) { // item is marked as cached
                                boolean cacheFileExists = false;
                                // If storage isn't ready, cacheFileExists stays false, so an
                                // unmounted card unpins each pinned entry in the playlist.
                                if (storageReady && cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                    String uri = cacheService.getFilePath(cacheItem.fileName);
                                    cacheFileExists = new File(uri).exists();
                                }
                                if (!cacheFileExists) {
                                    cacheService.setPinned(key, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // if cache file doesn't exist now, lets correct the state
                                boolean cacheFileExists = false;
                                if (storageReady && cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                    String uri = cacheService.getFilePath(cacheItem.fileName);
                                    cacheFileExists = new File(uri).exists();
                                }
                                if (cacheFileExists) {
                                    cacheService.setPinned(key, true);
                                } else {
                                    cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // The state held by the fetched entry decides the two transitions
                            // below; the pin checks above do not add to this choice.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // if downloading everything has been selected, request active transitions
                            if (downloadAll && cacheState == CacheItem.CacheState.QUEUED) {
                                boolean streaming = item.isRemote();
                                if (streaming) {
                                    if (!item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                            }
                            // stop items shown as playing that are not the current track
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                     && (!playlistPlaying || !trackPlaying)) {
                                cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        } // if cached

                        // This check sits outside the cached test, so the current track gets a
                        // state even if it had no cache entry yet. Example: service playing this
                        // playlist by streaming track 3 sets track 3 to STREAMING; paused sets
                        // PAUSED; a stopped service leaves the state alone.
                        if (playlistPlaying && trackPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    } // for each index
                } // if (audioService exists)
                else {
                    // audioService does not exist -- don't pay as much attention to cache items
                    // shown as streaming
                    int length = playlist.size();
                    for (int index = 0;
                         index < length && ! isCancelled();
                         index ++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) { continue; }

                        String key = item.uri;

                        // get current cache item state, if any
                        boolean cached = cacheService.isTracked(key);
                        if (cached) {
                            cacheItem = cacheService.getItem(key);
                            if (cacheItem.pinned) {
                                // check to see if cache file exists; if it's gone, remove item
                                boolean cacheFileExists = false;
                                if (storageReady && cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                    String uri = cacheService.getFilePath(cacheItem.fileName);
                                    cacheFileExists = new File(uri).exists();
                                }
                                if (!cacheFileExists) {
                                    cacheService.setPinned(key, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // check to see if cache file exists; if it's gone, remove item
                                boolean cacheFileExists = false;
                                if (storageReady && cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                    String uri = cacheService.getFilePath(cacheItem.fileName);
                                    cacheFileExists = new File(uri).exists();
                                }
                                if (cacheFileExists) {
                                    cacheService.setPinned(key, true);
                                } else {
                                    cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        } // if (cached)
                    } // for each index
                } // if/else (audioService exists)
            } // if ((playlist != null) && (cacheService != null)) {
            else if (playlist != null) {
            }

            // Boxed so it fits the AsyncTask result type; onPostExecute unboxes it.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
            ;
        }

        /**
         * Runs on the main thread. The list is redrawn only when the task wasn't cancelled,
         * something changed and the recycler view exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean resultBoolean = (Boolean) result;
            if (! isCancelled() && resultBoolean.booleanValue() == true && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    } // class CacheSyncTask extends AsyncTask<Object, Void, Object>

    /**
     * Receives playback broadcasts from AudioService, registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another playlist's playback never moves this screen's seek bar or rows.
            if (! isCurrentPlaylistPlaying()) { return; }

            // Any playback state change redraws all rows so their play, pause and stream
            // indicators match the service.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                final int newPlayerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the elapsed time label, but only while a
                // seek bar is attached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // The time label is looked up lazily and kept once found.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the track title line through setStatusText,
                // which also keeps it for instance state.
                final String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        } // onReceive(final Context context, final Intent intent)
    } // public class AudioServiceReceiver extends BroadcastReceiver

    /**
     * Receives cache service broadcasts: status changes, downloads, deletions, cache file loads
     * and errors.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws the rows so download progress and state icons
            // update.
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) { rvAdapter.notifyDataSetChanged(); }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // A toast is shown only when the deleted file belongs to a track in this playlist
                // (indexOfUri finds it).
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    // a track in the current playlist was deleted -- show toast
                    Toast.makeText(Podcast12001.this, R.string.downloaded_file_deleted,
                                   Toast.LENGTH_LONG).show();
                } // if ((fromUri != null) && (fromUri.length() > 0)) {
            } // if DELETED action
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // Reacts only when the loaded file is one of the two cache files chosen in
                // cacheConnection. A fresh sync task then checks the loaded entries, and the rows
                // are redrawn at once with whatever is loaded.
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null
                    && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast12001_cache.dat"))) {
                    // lets start a CacheSyncTask to update cache status, etc.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) { cacheSyncTask.execute(); } // execute async task

                    // update UI; cache has been loaded--maybe in an incomplete state, but it has
                    // been loaded
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) { rvAdapter.notifyDataSetChanged(); }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown only when the message is non-empty.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast12001.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        } // onReceive(final Context context, final Intent intent)
    } // class AudioCacheServiceReceiver extends BroadcastReceiver

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        } // onReceive(final Context context, final Intent intent)
    } // public class SetRingtoneReceiver extends BroadcastReceiver

    /**
     * Receives results of LOAD and EXPAND requests sent to Podcast12001_PlaylistManager. The new
     * playlist is not in the broadcast itself; it is read from the manager's static slot.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old playlist: false without a service, true when the service has no
                // playlist yet, otherwise whether the service holds the same playlist.
                final boolean playlistIsPlaying = audioService == null ? false
                        : (audioService.getPlaylist() == null) ? true
                        : audioService.getPlaylist().isSamePlaylist(playlist);
                // A loaded playlist always starts with repeat off but keeps the shuffle mode of
                // the playlist it replaces, which getShuffleMode reads before the swap.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null slot leaves the current playlist and UI unchanged.
                Playlist newPlaylist = Podcast12001_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service gets the new playlist first, keeping its current
                    // track where it can, then the adapter shows it, then it is written back to
                    // the playlist file.
                    setLoadedPlaylistInline(playlist);

                    updateAdapter();

                    savePlaylist();

                    if (playlistIsPlaying) {
                        // hand the current playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so goto_current_track visibility reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so it is rebuilt from resources;
                // that request answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, except that no save is started here because
                // expandPlaylist asks the manager to save after expanding; the refresh spinner is
                // stopped at the end.
                final boolean playlistIsPlaying = audioService == null ? false
                        : (audioService.getPlaylist() == null) ? true
                        : audioService.getPlaylist().isSamePlaylist(playlist);
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast12001_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setLoadedPlaylistInline(playlist);

                    updateAdapter();

                    if (playlistIsPlaying) {
                        // hand the current playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                clearRefreshState();
            } else if ("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING stops the
                // refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            clearRefreshState();
                            break;
                        default:
                            // left blank
                            break;
                    }
                }
            }
        } // onReceive(final Context context, final Intent intent)
    } // public class PlaylistManagerReceiver extends BroadcastReceiver

    /******************************************************************
     * Data Members
     ******************************************************************/
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started sync task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text shown in the title line, kept so onCreate can restore it after recreation.
     */
    private String statusText;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the track info dialog, saved and restored so a
     * rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Track info texts are filled by showTrackInfo or by the asset failure path, drawn by
     * onPrepareDialog, and kept across recreation through instance state. Empty strings hide their
     * dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as a parcelable, and onCreate treats a
     * restored value as a fetch still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for track details; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml. A live stream whose uri equals it gets an empty result instead of
     * a new download. It is volatile so a value written from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track list can be rebuilt from resources; it controls the refresh menu item,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the audio service are ready;
     * updateAdapter and the audio connection clear it.
     */
    private boolean autoStartPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared in
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu isn't built yet or refresh was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows it once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog should be shown; cleared when the dialog is dismissed or
     * cancelled.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. After the audio service connects it may be the service's own
     * playlist object, so both then share one instance.
     */
    private Playlist playlist;

    private CacheStatusSource itemSourceTask;

    /**
     * Views looked up lazily; onStop clears the title view and seek bar so later lookups find the
     * views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Toolbar palette colour from onToolbarSwatchReady; the -1 value there is ignored.
     */
    private int swatchColor;
    /**
     * -1 means not chosen yet; onCreate then takes the app accent colour.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a permission dialog or the system settings screen, as request
     * code plus track index. -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for shuffle and repeat messages, so quick repeated taps replace the text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    private int savedTrackIndex = -536870913;
    private int savedSeekPosition = -536870913;
    /**
     * audioBinding is set before bindService so onStart does not bind twice before the connection
     * callback; onStop unbinds when either flag is set and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Same pair for the cache service; onStop also nulls the service when unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Feature switches for the ringtone, notification, alarm and share actions; the matching
     * context menu handlers do nothing while a switch is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareInListEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility used on the next blink tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick applies titleBlinkVisible to the current time label, then flips it. Starting from
     * false, the first tick hides the label, the second shows it, and so on; nothing happens while
     * the label is null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
     * once playback has been considered, whether or not it started.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Connection to the cache service; both callbacks run on the main thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName,
                                             final IBinder iBinder) {
            // The service instance comes from the binder's reference; bound is set so onStart
            // won't bind again.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            // make sure cache uses the correct cache file
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast12001_cache.dat");

            // If the audio service already holds this playlist, it is marked active again now that
            // the cache is available.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // sync up visible items with cache service -- is a cache item being played?
            PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (rvAdapter != null) { rvAdapter.setCacheStatusSource(cacheService); }

            // A sync runs now so rows reflect files and playback as soon as the cache is
            // reachable.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) { cacheSyncTask.execute(); }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // The adapter loses its status source so it stops asking a service that is gone.
            cacheServiceBound = false;
            itemSourceTask = null;
            PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (rvAdapter != null) { rvAdapter.setCacheStatusSource(null); }
        }
    };
    /**
     * Connection to the audio service, made in onStart or by playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName,
                                             final IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioBound = true;

            // Nothing is done with a null service or before a playlist exists.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no playlist is given this one, marked as player type 2 and made
                // active.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // if playlist is empty, positively add our playlist to the service, and
                    // make the service foreground in case it needs to continue
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (rvAdapter != null) { rvAdapter.setPlaylist(existingPlaylist); }
                }

                // A sync runs now because the playing track is known from this point.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) { cacheSyncTask.execute(); }

                // The service counts as idle when stopped, or paused on another playlist. Example:
                // paused on this playlist gives false, so auto-play does not override the paused
                // track.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track named by the intent wins over the first-track auto-start. Both are
                // cleared even when the service was busy, so a later reconnect won't start
                // playback.
                if (autoPlayTrack >= 0) {
                    // lets play a track identified in our intent
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // lets play first track
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // Rebuilds the menu so goto_current_track can appear now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is reset; the service field is kept until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Copies the service position to the seek bar and time label, then posts itself again after
     * 1000 ms while the service is playing. The loop ends on the first tick that finds playback
     * stopped or paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) { return; }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means none; the seek bar still gets that value and the label
                // shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
            }
        }
    }; // Runnable progressUpdater

    /******************************************************************
     * Methods
     ******************************************************************/
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist,
                                                 final int trackIndex, final String trackName,
                                                 final int uniqueRequestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackName);
        PendingIntent result = PendingIntent.getService(context, uniqueRequestCode,
                                                        intent, 0);
        return result;
    }
    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and the title when non-empty. It also
     * carries a PendingIntent that asks the playlist manager to load this playlist's file.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist,
                                           final int trackIndex, final String trackName) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
                                   AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast12001_PlaylistManager.getActionPrefix());

        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackName);
        }

        // populate load intent
        Intent loadIntent = Podcast12001_PlaylistManager.createLoadIntent(context,
                                                                          "Podcast12001_playlist.json");
        // A new request code per call keeps each nested load PendingIntent separate.
        PendingIntent loadIntentPending = PendingIntent.getService(context,
                                                                   RequestCodes.next(),
                                                                   loadIntent,
                                                                   0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

        return intent;
    }

    /**
     * Builds share text as the title, then album, artist and date in brackets where present, then
     * the uri, all wrapped in the listening_to string. Example: title "Ep 1", artist "Ann", no
     * album or date, uri "u" gives "Ep 1 (Ann) u" inside the template. A missing title uses the
     * uri alone, and a missing title and uri wrap an empty string.
     */
    private String describeTrack(final AudioItem trackInfo) {
        String result = "";
        if (trackInfo != null) {
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                result = trackInfo.title;
                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.date;

                // Each part counts only when non-null and non-empty; the first present part is
                // written without a comma and later ones get ", " before them.
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) { result += ", " + artist; }
                        if (haveYear) {
                            // The date text is parsed and reformatted as an abbreviated date for
                            // the current locale.
                            Date date = DateParser.parse(year);
                            result += ", " + DateUtils.formatDateTime(this,
                                                                      date.getTime(),
                                                                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            result += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        result += DateUtils.formatDateTime(this, date.getTime(),
                                                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    result += ")";
                }

                // result already holds the title here, so the uri always follows after one space.
                if (result.length() > 0) { result += " "; }
                result += trackInfo.uri;

            } // if (trackInfo.title != null, and has length)
            else if (trackInfo.uri != null && trackInfo.uri.length() > 0) {
                result = trackInfo.uri;
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    } // private String describeTrack(final AudioItem trackInfo)

    // request the ringtone individually; we need to keep track of the most recent request
    // code in case we need to show a permissions dialog
    private void requestRingtoneWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int permissionCheckResult
                = ContextCompat.checkSelfPermission(this,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(final DialogInterface dialog,
                                                             final int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // The stored code is used rather than the argument,
                                                     // so the grant result reaches the matching case in
                                                     // onRequestPermissionsResult.
                                                     ActivityCompat
                                                             .requestPermissions(Podcast12001.this,
                                                                              new String[]{Manifest
                                                                                      .permission
                                                                                      .WRITE_EXTERNAL_STORAGE},
                                                                                 permissionRequestCode);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     // Declining or dismissing the explanation clears the
                                                     // pending request so nothing is set later.
                                                     permissionRequestCode = -1;
                                                     permissionTrackIndex = -1;
                                                     break;
                                             } // switch (which)
                                         } // onClick(final DialogInterface dialog, final int which)
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(final DialogInterface dialog) {
                                             permissionRequestCode = -1;
                                             permissionTrackIndex = -1;
                                         }
                                     });

            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest
                                                          .permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing. The
            // pending fields are cleared either way.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // switch (requestCode)

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } // if/else storage permission granted
    } // private void requestRingtoneWithPermission(final int requestCode, final int trackIndex)

    /**
     * Asks the playlist manager to read the saved playlist file, accepting it only within the
     * given age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.action.LOAD", null, this,
                                       Podcast12001_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                            "Podcast12001_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Receives fetched track details, possibly off the main thread. Task and item references are
     * dropped at once, and the dialog work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem trackInfo, final DownloadResult html) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // remove progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // set up track info fields for later display

                    // first do station status info
                    String nl = System.getProperty("line.separator");
                    // DownloadResult.empty() is compared by identity and marks "no stream data";
                    // then only the plain title is shown and the stream section is blank.
                    if (html != null && html != DownloadResult.empty()) {
                        if (html.getSongTitle().length() > 0) {
                            // A non-empty song title from the stream goes under the track title
                            // after a blank line.
                            trackInfoTitle = trackInfo.title + nl + nl + html.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfo.title;
                        }

                        // Any non-zero status reads as online; listener counts and bitrate follow,
                        // one per line.
                        String playingString = getString(html.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = playingString
                                             + nl + getString(R.string.metadata_current_listeners, html.currentListeners, html.uniqueListeners)
                                             + nl + getString(R.string.metadata_peak_listeners, html.peakListeners)
                                             + nl + getString(R.string.metadata_max_listeners, html.maxListeners)
                                             + nl + getString(R.string.metadata_bitrate, html.bitrate);
                    } else {
                        trackInfoTitle = trackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    // These three are blanked so onPrepareDialog hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    trackInfoScrollY = 0;

                    // The progress dialog is removed first and the result dialog shown after, so
                    // the two never overlap.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackInfo.uri);
                }
            });
        }
    } // showTrackInfo(final AudioItem trackInfo, final DownloadResult html)

    /**
     * Applies a repeat mode in three places: the service when bound, the playlist when present,
     * and the REPEAT_MODE preference, written with commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        { // save the repeat mode to preferences
            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }
            final SharedPreferences prefs
                    = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                    Context.MODE_PRIVATE);
            if ( prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE",
                            repeatMode.name());
                    editor.commit();
                }
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            // set text/show toast -- repeat mode
            if (toastMessage != null && toastMessage.length() > 0) {
                // The shared toast is created on first use and then only has its text replaced.
                if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    } // private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage)

    /**
     * Stores the text for instance state and shows it in the title view, looked up lazily; nothing
     * is drawn while the view can't be found.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) { trackTitleView.setText(text); }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument;
     * back-press or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // show dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // private void showPermissionDialog(final String message)

    /**
     * False for a null uri or for the uri recorded as lastBadHtml, so that stream is not
     * downloaded again.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then offers to open the system screen where the user lets this
     * package change system settings. The outcome comes back to onActivityResult with
     * REQUEST_SYSTEM_WRITE_PERMISSION, which resumes the stored request if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent
                                            = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // Selects this package on the system settings screen.
                                    intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                    startActivityForResult(intent, REQUEST_SYSTEM_WRITE_PERMISSION);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        } // switch (which)
                    } // onClick(final DialogInterface dialog, final int which)
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    } // private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)

    // hand a newly loaded playlist to the audio service, keeping the current track where possible
    private void setLoadedPlaylistInline(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist no longer matches, the new one is handed over only
                // if it is the same playlist; otherwise the service keeps playing its own list
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist by item,
                    // then by uri. Example: the current episode moved from index 2 to 5 after a
                    // refresh, so lookup finds 5; an episode no longer listed gives -1 and the
                    // index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index),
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the same
                // play or pause state as before.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts a track by index: marks it current, gives the service this playlist and sends a play
     * intent. The track is read from the adapter, so it returns without playing when no adapter,
     * no such row or no audio service exists, although the current index was already moved.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track
                = (rvAdapter != null) ? rvAdapter.getItem(trackIndex) : null;
        if (track == null || audioService == null) { return; }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                   audioService.getClass());
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        if (cacheService != null) {
            // A saved position resumes the track. Example: progress 45000 sends SEEK_TO 45000; a
            // negative value leaves SEEK_TO out and play starts from the beginning.
            int seekPosition = cacheService.getProgress(track.uri);
            if (seekPosition >= 0) {
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
            }
        }

        startService(intent);

        // Cleared so the next status update looks the title view up again.
        trackTitleView = null;

        // If the service isn't bound yet, the same intent binds it; the connection callback then
        // adopts or hands over the playlist.
        if (! audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks storage, the selected item, live streams and telephony support before asking
     * SetRingtoneService to copy the track. Each refusal ends in a toast and nothing is started.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // check to see if there is external storage to use
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                }
                else if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The service gets the item, the playlist folder and the sound type.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            } // if/else
        } // if (playlist != null)
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } // private void setRingtone(final int trackIndex, final int ringtoneType)

    /**
     * Turns a RingtoneManager type into a readable name for toasts; any other value throws, and
     * callers in this class pass only the three handled types.
     */
    private String getRingtoneTypeName(final int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four parallel resource arrays and
     * save it afterwards. The expander's output is put into the manager's static slot before the
     * service starts. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status clears it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Podcast12001_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12001/podcast_playlist_65";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast12001_Episode";
        Podcast12001_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast12001_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast12001_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast12001_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast12001_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12001_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler doesn't call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshState();
    }

    /**
     * On the first call this creates the adapter with this activity as all three listeners; later
     * calls only swap in the playlist and attach the cache when bound. The saved list position is
     * then restored, and pending auto-play is started only if the audio service is already bound.
     */
    private void updateAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                                                        R.layout.podcast_list_row_podcast12001));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListPosition();

        // start play if necessary
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // lets play the suggested track index but only if another playlist isn't playing
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so a
                // paused episode of this list isn't replaced.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                // lets play the first track, but only if another playlist isn't playing
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                        && !playlistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play nor auto-start is pending, so the flag reset below is skipped.
                return;  // auto start not pending
            }
            autoStartPending = false; // regardless of whether we started or not
        }
    } // private void updateAdapter()

    /**
     * Shuffle mode comes from the playlist first, then the service, and SEQUENTIAL when neither
     * exists.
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
     * Scrolls to the list index stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex",
                                         0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        } // if layout manager
    } // private void saveListPosition()

    /**
     * True whenever the bound service holds this playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * System settings access needs a separate grant only from Android M on; earlier versions
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns true when no TelephonyManager is available or it reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isWifiOnlyDevice() {
        boolean result = true;
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only media returns false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present the spinner action view opens at once; without it,
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void updateRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if present and always clears any request still waiting on the menu.
     */
    private void clearRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Puts the playlist into the manager's static slot, then sends SAVE for the playlist file; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.action.SAVE", null, this,
                                   Podcast12001_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast12001_playlist.json");
        Podcast12001_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /******************************************************************
     * Overrides, Overloads
     ******************************************************************/
    @Override
    public final void onItemClick(final int index) {
        // show selected episode detail
        if (index < 0) { return; }

        // Opens the episode detail screen for the tapped index. The playlist goes through the
        // manager's static slot rather than the intent, and the launch is wrapped so an
        // interstitial ad can run first.
        Intent intent = new Intent(this, Podcast12001_Episode.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast12001_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                        final int trackIndex) {
        // Builds no menu for a missing playlist or an out-of-range index.
        if(! (playlist != null && playlist.isValidIndex(trackIndex)) ) { return; }

        AudioItem trackInfo = playlist.getItem(trackIndex);
        if (trackInfo != null) {
            menu.setHeaderTitle(trackInfo.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Download and playback entries appear only while the cache service is bound; without it
        // the menu offers share alone.
        if (cacheService != null) {
            boolean thisPlaylistPlaying = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
            // A stream-only track is remote, not a local file and not downloaded yet; every other
            // track uses the play branch below.
            if ((trackInfo != null && trackInfo.isRemote())
                 && !trackInfo.isLocalFile()
                 && !cacheService.isDownloaded(trackInfo.uri)
               ) {
                // Stream only
                if (downloadAndPlayEnabled) {
                    // Download is offered unless the track is QUEUED, DOWNLOADING, DOWNLOADED or
                    // PLAYING; download-and-play is also hidden while the track is streaming.
                    CacheItem.CacheState downloadState = cacheService.getState(trackInfo.uri);
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(trackInfo.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE,
                                     R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_ID_DOWNLOAD, trackIndex, Menu.NONE,
                                 R.string.audio_context_menu_download);
                    }
                }

                {
                    // Cancel shows only while the download is in progress.
                    if (cacheService.getState(trackInfo.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_ID_CANCEL_DOWNLOAD, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                }

                {
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState playState = cacheService.getState(trackInfo.uri);
                    boolean canPlay = playState != CacheItem.CacheState.STREAMING
                            && playState != CacheItem.CacheState.DOWNLOADING
                            && playState != CacheItem.CacheState.DOWNLOADED
                            && playState != CacheItem.CacheState.PLAYING;
                    if (canPlay) {
                        menu.add(GROUP_ID_STREAM, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                }

                // A track is current only when the service holds this playlist and the index is
                // its current one. Pause needs playback; stop needs play or pause; rewind needs a
                // position above zero, taken from the service for the current track or the saved
                // cache progress for others.
                boolean trackIsCurrent = thisPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
                if (trackIsCurrent && audioService.isPlaying()) {
                    menu.add(GROUP_ID_PAUSE, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_ID_STOP, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_ID_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(trackInfo.uri) > 0) {
                        menu.add(GROUP_ID_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // not stream only
                boolean trackIsCurrent = thisPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
                // This branch reads the playlist's stored playback state instead of asking the
                // service. Example: current track in Paused state gets Play, Stop and Rewind (if
                // past zero) but no Pause.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                if (!trackIsCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_ID_PLAY, trackIndex, Menu.NONE,
                             R.string.audio_context_menu_play);
                }
                if (trackIsCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing
                        || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_ID_PAUSE, trackIndex, Menu.NONE,
                                 R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_ID_STOP, trackIndex, Menu.NONE,
                                 R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_ID_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(trackInfo.uri) > 0) {
                        menu.add(GROUP_ID_REWIND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears for any track whose file is in the cache.
                if (trackInfo != null && cacheService.isDownloaded(trackInfo.uri)) {
                    menu.add(GROUP_ID_DELETE, trackIndex, Menu.NONE,
                             R.string.audio_context_menu_delete);
                }
            } // if/else stream-only
        } // if (cacheService != null) {

        if (shareInListEnabled) {
            menu.add(GROUP_ID_SHARE, trackIndex, Menu.NONE,
                     R.string.audio_context_menu_share);
        }
    } // public void onItemContextMenu(final ContextMenu menu, final int trackIndex)

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title comes from resources, while trackEvent calls pass the
        // activityTitleForAnalytics constant.
        return getString(R.string.Podcast12001_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activityTypeForAnalytics;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write settings screen, access is checked again. If granted
        // and a request is still pending, the ringtone flow resumes with the next step, the
        // storage permission; otherwise the pending request is dropped. super is always called.
        switch (requestCode) {
            case REQUEST_SYSTEM_WRITE_PERMISSION:
                if (canWriteSettings()) {
                    int rc = permissionRequestCode;
                    int ti = permissionTrackIndex;
                    if (rc != -1 && ti != -1) {
                        requestRingtoneWithPermission(rc, ti);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult(int requestCode, int resultCode, Intent data)

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        // Dispatches toolbar and transport buttons by view id; unknown ids do nothing.
        if (v == null) { return; }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always resends this playlist to the service and plays its current
                    // index, or index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", activityTitleForAnalytics);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // With the service holding this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn so the highlight
                // follows.
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                                     audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // move to the previous track, and make sure that item is highlighted
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                                                     audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // move to the next track, and make sure that item is highlighted
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE; any other current mode turns shuffle
                // off. Only the playlist is updated, not the service or preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
                toast.setText(message);
                toast.show();
            }
                break;

            case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    } // switch (repeatMode)
                }
                break;

            default:
                break;
        } // switch (view id)
    } // public void onClick(final View v)

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index, and -1 marks an item with none, which goes to the
        // superclass.
        int index = item.getItemId();
        switch (index) {
            case -1: // nothing selected
                return super.onContextItemSelected(item);
            default:
                break;
        }
        // The group id picks the action; groups not handled here go to the superclass and handled
        // ones return true.
        switch (item.getGroupId()) {
            case GROUP_ID_TRACK_INFO: // view track info
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                if (playlist != null) {
                    AudioItem itemToView = playlist.getItem(index);
                    if (itemToView != null) {
                        trackInfoItem = itemToView;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD_AND_PLAY: // download and play
                // Only remote, non-live items are downloaded. The play PendingIntent is given to
                // the cache so playback starts when the download ends, either through the bound
                // service or by a DOWNLOAD intent when the cache service isn't bound.
                if (playlist != null) {
                    AudioItem itemToDnADwnld = playlist.getItem(index);
                    if (itemToDnADwnld != null && itemToDnADwnld.isRemote()) {
                        boolean isLiveStream = itemToDnADwnld.type.isLiveStream();
                        if (! isLiveStream) {
                            final int uniqueRequestCode
                                    = RequestCodes.next();
                            PendingIntent playPendingIntent
                                    = createPlayPendingIntent(this, playlist, index,
                                            itemToDnADwnld.title,
                                            uniqueRequestCode);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(itemToDnADwnld.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent
                                            = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                    itemToDnADwnld.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                                    true);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", activityTitleForAnalytics);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } // if (playlist != null)
                break;

            case GROUP_ID_DOWNLOAD: // download
                // Same as download-and-play without the autoplay intent; live streams are ignored.
                if (playlist != null) {
                    AudioItem itemToDwnld = playlist.getItem(index);
                    if (itemToDwnld != null && itemToDwnld.isRemote()) {
                        boolean isLiveStream = itemToDwnld.type.isLiveStream();
                        if (! isLiveStream) {
                            if (cacheService != null) {
                                cacheService.download(itemToDwnld.uri,
                                        false);
                            } else {
                                Intent intent
                                        = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                                itemToDwnld.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            }
                        } // if (!isLiveStream)
                    } // if (itemToDwnld != null)
                } // if (playlist != null)
                break;

            case GROUP_ID_STREAM: // stream only
            case GROUP_ID_PLAY:
                // Stream and play share the same path, since playTrack decides between cache and
                // network through the service.
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", activityTitleForAnalytics);
                break;

            case GROUP_ID_PAUSE: // pause
                // Pause and stop act only on the current track of this playlist in the service,
                // and mark the service active before sending the action.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_ID_STOP: // stop
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_ID_REWIND: // rewind
                if (audioService != null && playlist != null) {
                    // The current track is rewound in the service; any track also has its saved
                    // cache progress reset to 0. trackIsPlaying is then reused as a redraw flag,
                    // so the rows update when either change was made.
                    boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                             && playlist.isCurrentIndex(index);
                    if (trackIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                    }

                    if (cacheService != null) {
                        // mark the track as 0
                        String uri = playlist.getUri(index);
                        cacheService.setProgress(uri, 0);
                        trackIsPlaying = true;
                    }

                    if (trackIsPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } // if (audioService != null && playlist != null)
                break;

            case GROUP_ID_RINGTONE: // set ringtone
                // Each sound type first needs system settings write access, then the storage
                // permission; both steps keep the request code and track index pending between
                // callbacks.
                if (ringtoneAllowed) {
                   if (canWriteSettings()) {
                       requestRingtoneWithPermission(RINGTONE_REQUEST, index);
                   }
                   else {
                       requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                   }
                }
                break;

            case GROUP_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(NOTIFICATION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }
                break;

            case GROUP_ID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(ALARM_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                }
                break;

            case GROUP_ID_SHARE: // share
                // Shares a description of the chosen track as plain text through the system
                // chooser; failures show a toast and start nothing.
                if (shareInListEnabled) {
                    Intent intent = null;
                    AudioItem itemToShare = null;
                    if (playlist != null) {
                        itemToShare = playlist.getItem(index);
                        if (itemToShare != null) {
                            String listeningTo = describeTrack(itemToShare);
                            if (listeningTo.length() == 0) {
                                listeningTo
                                        = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) { startActivity(intent); }
                } // if (shareInListEnabled)
                break;

            case GROUP_ID_CANCEL_DOWNLOAD: // cancel download
                // Cancelling needs the bound cache service; there is no intent path here.
                if (playlist != null && cacheService != null) {
                    AudioItem itemToDwnld = playlist.getItem(index);
                    if (itemToDwnld != null) {
                        cacheService.cancelDownload(itemToDwnld.uri);
                    }
                }
                break;

            case GROUP_ID_DELETE: // delete downloaded file
                // Deletes through the bound service when present, otherwise by a DELETE intent to
                // the cache service.
                if (playlist != null) {
                    AudioItem itemToDwnld = playlist.getItem(index);
                    if (itemToDwnld != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(itemToDwnld.uri);
                        } else {
                            Intent intent
                                    = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                            itemToDwnld.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        } // switch (item.getGroupId())

        return true;
    } // public boolean onContextItemSelected(final MenuItem item)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12001_activity_title);

        // set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows don't change the list's size, which lets RecyclerView skip full relayouts when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set up theme color
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo;

        // restore state
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) { gettingTrackInfo = true; }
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
            // Refresh and expandability flags are restored so the menu matches the state before
            // recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // find out if activity was called from a notification
        final Intent intent = this.getIntent();
        // The auto-play index is read only on a fresh start, so recreation after rotation doesn't
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification",
                                                              false);
        }

        autoStartPending = false;

        // load or create playlist
        if (! Podcast12001_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12001_track_types,
                                                    R.array.Podcast12001_track_files);
            if (playlistExpandable) {
                refreshNeeded = true; // menu command will call expand playlist
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0); // last arg -- max age in milliseconds
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast12001/podcast_playlist_65";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast12001_track_files,
                        R.array.Podcast12001_track_titles,
                        R.array.Podcast12001_track_descriptions,
                        R.array.Podcast12001_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast12001_Episode";
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, the pending broadcast delivers the playlist; only the
            // flags are set here, and the spinner is requested during an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12001_track_types,
                                                R.array.Podcast12001_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast12001_PlaylistManager.isExpanding(this)) {
                updateRefreshState(); // will configure refresh if menu present
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display when one is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    } // onCreate(...)

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are built once per id here and filled in onPrepareDialog before each
        // showing.
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    trackInfoView = LayoutInflater.from(this)
                                    .inflate(R.layout.audio_track_info,
                                             null);
                    result
                    =  new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    // Dismissing the track info dialog by OK or cancel clears the
                                    // flag so it isn't reopened after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // An indeterminate spinner; cancelling it stops the fetch and removes the
                    // dialog so the next request builds a new one.
                    final ProgressDialog d = new ProgressDialog(this);
                    result = d;
                    d.setMessage(getString(R.string.getting_track_info));
                    d.setIndeterminate(true);
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    } // protected Dialog onCreateDialog(final int id)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the menu item inflater
        MenuInflater commandInflater = getMenuInflater();
        // Inflates the list menu; the share item is forced onto the toolbar or removed entirely,
        // and refresh is kept only when refreshNeeded.
        commandInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (refreshNeeded) {
            // A spinner requested before the menu existed is shown now that the refresh item is
            // available.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) { updateRefreshState(); }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(commandInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into this screen's ad layout after the superclass's delayed ad step.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Cancels any pending track info fetch. The service reference is dropped here, since
        // binding itself ends in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    } // onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set result to true; anything left false goes to the superclass.
        boolean result = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share:
                {
                    // Sharing prefers the service's now-playing text, skipping the no_track
                    // placeholder, followed by the playing item's uri. Without an active service
                    // it describes the playlist's current item, and with nothing at all it names
                    // the app.
                    String listeningTo = "";
                    if (audioService != null && audioService.isActive()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null) {
                            if (listeningTo.length() > 0) { listeningTo += " "; }
                            listeningTo += trackInfo.uri;
                        }
                    } else if (playlist != null
                               && playlist.getCurrentIndex() != -1) {
                        listeningTo = describeTrack(playlist.getCurrentItem());
                    }
                    if (listeningTo.length() == 0) {
                        listeningTo
                                = getString(R.string.listening_to,
                                AppUtils.getAppName(this, themeColor));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(intent);
                }
                result = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved first so updateAdapter can scroll back to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", activityTitleForAnalytics);
                result = true;
                break;

            case R.id.goto_current_track:
                // Opens the current episode only when the service holds this playlist and a track
                // is selected; otherwise a toast says there is no current track.
                if ((playlist != null && audioService != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (playlist.getCurrentIndex() != -1)) {
                    // item is selected; lets jump to it
                    intent = new Intent(this, Podcast12001_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX",
                                    playlist.getCurrentIndex());

                    Podcast12001_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) { playlist.shuffleMode = shuffleMode; }
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) { playlist.shuffleMode = shuffleMode; }
                }
                break;

            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists and show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // Stop sends the stop action when the service is bound and counts as handled
                // either way.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

                default:
                    break;
        }
        if (! result ) { result = super.onOptionsItemSelected(item); }
        return result;
    }

    @Override
    public void onPause() {
        // The list position is saved each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog d) {
        super.onPrepareDialog(id, d);
        // Fills the track info dialog from the saved fields. Each of the artist, album, year,
        // stream and description sections is shown only when its text is non-empty and hidden with
        // its heading and divider otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView
                        = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                                      ? getString(R.string.track_has_no_title)
                                      : trackInfoTitle);
                }

                final View artistHeading
                        = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine
                        = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText
                        = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                final View albumHeading
                        = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine
                        = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText
                        = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                final View yearHeading
                        = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine
                        = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText
                        = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                final View shoutcastHeading
                        = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine
                        = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText
                        = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                final View descriptionHeading
                        = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine
                        = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText
                        = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved description scroll is applied in a posted runnable, after the
                        // view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            } // if (showingTrackInfo)
        } // if (id == DIALOG_TRACK_INFO)
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The progress dialog starts the fetch itself, choosing by item kind: live stream,
            // packaged asset, or remote file. A missing item closes the dialog.
            final AudioItem infoTaskItem = trackInfoItem;

            if (infoTaskItem != null) {
                // Live streams are read with Downloader unless their uri is the last bad one,
                // which shows the dialog with an empty stream result at once.
                if (infoTaskItem.type.isLiveStream()) { // streaming?
                    final boolean isNewHtml = isNewHtml(infoTaskItem.uri);
                    if (isNewHtml) {
                        trackInfoItem = infoTaskItem;

                        Downloader.DownloadListener listener = new TrackInfoDownloadListener(this, infoTaskItem);

                        Downloader reader = new Downloader(listener);

                        trackInfoTask = reader;
                        reader.execute(infoTaskItem.uri);
                    } else {
                        showTrackInfo(infoTaskItem, DownloadResult.empty());
                    }
                } else {
                    // item is a normal track
                    trackInfoItem = infoTaskItem;

                    TrackInfoTask.Listener listener = new TrackInfoLoadCallback(this, infoTaskItem);

                    // Asset tracks are opened from the app's assets, with the playlist folder
                    // before the file name. Example: folder "pod" and uri "a.mp3" open
                    // "pod/a.mp3".
                    if (infoTaskItem.isAsset()) {
                        // read file from assets
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = infoTaskItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = infoTaskItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoTaskItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        } // try/catch
                    } // if (isAsset)
                    else {
                        // read file with Internet URL
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(infoTaskItem.uri);
                    }
                } // if (isStream)/else(isAsset)/else(isRemote)
            } // if (infoTaskItem != null)
            else {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after the current dialog setup finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        } // else if DIALOG_GETTING_TRACK_INFO
    } // protected void onPrepareDialog(final int id, final Dialog d)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index.
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasCurrentTrack = this.playlist != null
                    && audioService != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist())
                    && this.playlist.getCurrentIndex() != -1;
            item.setVisible(hasCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // A grant sets the sound for the stored track index; a denial does nothing. Unknown codes
        // go to the superclass, and the pending request is cleared in every case.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // save ringtone
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // save notification sound
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // save alarm sound
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: a playlist left EXPANDED is expanded
        // again, and one left SAVED is reloaded from a file up to one day old.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus
                    = Podcast12001_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // last arg -- max age in milliseconds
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate. The dialog scroll offset is read from the live
        // view only while the track info dialog is shown; otherwise the last stored value is kept.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) { outState.putParcelable("GettingTrackInfo", trackInfoItem); }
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode preference is read on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with a START intent unless it is already bound or a bind is
        // in progress.
        if (! audioBound && ! audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null /* URI */, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after this activity
        // unbinds. An already bound cache is switched back to this screen's cache files.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                                       getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // make sure any cache service that is already bound is set to the correct cache
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast12001_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // never register a second copy.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) { localBroadcastManager.registerReceiver(cacheReceiver, filter); }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { localBroadcastManager.registerReceiver(ringtoneReceiver, filter); }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast12001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { localBroadcastManager.registerReceiver(playlistReceiver, filter); }
        }
    } // onStart()

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        super.onStop();

        if (playlistExpandable
                && ! Podcast12001_PlaylistManager.isSavingOrExpanding(this)) {
            // playlist is expandable, but not being expanded/saved; save it now
            savePlaylist();
        }

        // The sync task is cancelled so it stops checking entries while the services go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the bind finished or is still pending, then clears both flags.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        {
            // The adapter drops its cache source before the cache service is unbound.
            PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (rvAdapter != null) { rvAdapter.setCacheStatusSource(null); }
        }

        // A cache save is requested before unbinding, while the service reference is still set;
        // the reference may be null if the bind never finished.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // unhook receivers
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

        // Views are cleared so later lookups find them again.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is stopped and any pending spinner request dropped.
        clearRefreshState();
    } // onStop()

    @Override
    protected void onToolbarSwatchReady(final int rgb,
                                        final int population) {
        // A value of -1 means no swatch, so the previous colour is kept.
        if (rgb != -1) { swatchColor = rgb; }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler view, seek bar and title views this activity
        // looks up.
        setContentView(R.layout.audio_main);
    }
} // public class Podcast12001 extends MivorioActivity
