/*
 * Shows a podcast's episodes in a RecyclerView list and drives playback and downloads through two
 * bound services: AudioService plays audio and AudioCacheService manages cached files. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves state,
 * unbinds them and unregisters the receivers, so the services are bound only between those two
 * calls. The playlist is either built here from resource arrays or loaded and expanded by the
 * playlist manager service, whose broadcasts replace the playlist field, resync it with the audio
 * service and redraw the list. A background CacheUpdateTask reconciles each episode's cache record
 * with files on storage and with what the service is playing. Tapping a row opens an episode
 * detail screen, and context menu entries play, pause, download, rewind, delete, share or look up
 * track info; each entry carries its action as the group id and the row position as the item id.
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
 * The activity is its own click, item-click and context-menu listener for the list adapter, so
 * PlaylistAdapter calls back into onItemClick and onCreateItemContextMenu with a row position. The
 * fields below hold the service references, binding flags and dialog state that the lifecycle
 * methods and callbacks share. Most of them are read on the main thread, but CacheUpdateTask reads
 * playlist and the service fields from its background thread.
 */
public class Podcast_1617132364_80ee3b13f6 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistListener.ItemClickListener,
               PlaylistListener.ContextMenuListener,
               PlaylistAdapter.AdapterClickListener,
               PlaylistAdapter.AdapterContextListener {
    
    /**
     * Static, so every instance shares it. When false, onCreateItemContextMenu leaves out the
     * download and download-and-play entries but still offers cancel, stream and the other
     * entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared checker that isParentReachable asks whether the parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * The storage permission request codes equal context menu groups 1, 2 and 3.
     * setRingtoneWithPermission passes the group itself as the request code, and
     * onRequestPermissionsResult switches on these constants to pick the ringtone type.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened in requestWriteSettings;
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
        
    /**
     * Ids for the managed showDialog API. DIALOG_TRACK_INFO shows the collected details;
     * DIALOG_GETTING_TRACK_INFO is the progress dialog, and preparing it is what starts the
     * lookup.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Remember which ringtone group and list position a permission flow is for, across the
     * rationale dialog, the settings screen and the permission callback. A value of -1 in either
     * field means nothing is pending.
     */
    private int pendingPermissionGroup;
    private int pendingPermissionItem;
    
    /**
     * Filled from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode;
    /**
     * A single toast is reused by the shuffle and repeat handlers, so a new message replaces the
     * old text instead of queueing behind it.
     */
    private Toast toast;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Many handlers check it for
     * null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared in onStop after unbinding. While it is null, the download
     * and delete actions send intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    
    private int lastPosition;
    private int lastDuration;
    
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so no receiver is ever registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Last text passed to showStatusText. It is saved in onSaveInstanceState and shown again in
     * onCreate after recreation.
     */
    private String statusText;
    
    /**
     * The Bound flags turn true in onServiceConnected. The BindRequested flags turn true as soon
     * as bindService is called, so onStart does not bind a second time while a bind is pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Feature switches for context menu groups 1, 2 and 3 (ringtone, notification, alarm) and
     * group 4 (share). The constructor sets the first three false and share true, so
     * onContextItemSelected ignores groups 1 to 3 while they keep those values.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar or
     * removed.
     */
    private boolean showShareAction;
    /**
     * Visibility phase of the blinking time view, flipped on each BlinkTimer tick.
     */
    private boolean timeBlinkOn;
    
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * and the dialog error paths use it to touch dialogs from callbacks.
     */
    private final Handler uiHandler;
    
    /**
     * Item whose track info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
     * and cleared when a result arrives or the lookup fails or is cancelled. It is also saved in
     * instance state.
     */
    AudioItem trackInfoItem;
    
    /**
     * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog renders them
     * and onSaveInstanceState carries them across recreation. A null or empty value hides that
     * section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live scroll view when state
     * is saved and applied again after the description text is set.
     */
    int infoScrollY;
    /**
     * Root of the inflated audio_track_info layout, created in onCreateDialog; onPrepareDialog
     * finds the text views inside it.
     */
    private View infoView;
    
    /**
     * True from the moment showTrackInfo shows the dialog until OK or cancel. onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask backgroundTask;
    
    /**
     * Latest cache reconciliation task, kept so onStop can cancel it.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Volatile, so a write made on one thread is seen by reads on another. isNewBadHtml compares a
     * stream uri against it, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    
    /**
     * Track index from the launching intent, or -1. updateList and onServiceConnected play it once
     * the playlist and the audio service both exist, then reset it to -1.
     */
    private int autoPlayTrack;
    /**
     * Asks for track 0 to play once the playlist and the service are ready. onCreate sets it
     * false, and both consumers clear it after use.
     */
    private boolean autoStartPending;
    
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track arrays describe a playlist the manager must expand. In onCreate it decides
     * between loading through the manager and building the list locally; in onRestart and onStop
     * it decides whether to reload or save.
     */
    private boolean playlistExpandable;
    
    /**
     * The toolbar refresh item, or null before the menu exists or when refresh has been removed.
     * refreshInProgress records a progress request made while the item was null, and
     * needRefreshAction decides whether the menu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    
    /**
     * In-process broadcast hub that onStart uses to register every receiver.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Rows come from a PlaylistAdapter that updateList creates.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Playlist currently shown. Manager broadcasts replace it, and onServiceConnected swaps it for
     * the service's own instance when both describe the same list, so edits reach the player.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheStatusSource adapterSource;
    
    /**
     * Toolbar colour from onToolbarSwatchReady; a -1 value never replaces it.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and the share fallbacks pass it
     * to AppUtils.getAppName.
     */
    int accentColor = -1;
    
    /**
     * Each view is looked up lazily by the method that uses it and reset in onStop, so the lookup
     * runs again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Runs its runnable on each tick to blink the time label.
     */
    private BlinkTimer timeBlinker;
    /**
     * Polls the service position and reposts itself every second while playing.
     */
    private Runnable seekUpdater;

    /**
     * Gives the fields their starting values and builds the two service connections and the two
     * runnables. Nothing here touches views or services; onCreate and onStart do that later.
     */
    public Podcast_1617132364_80ee3b13f6() {
        super();
        
        // No permission flow is pending at start.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
        
        playerMode = PlayerType.STREAM;
        toast = null;
        lastPosition = -536870913;
        lastDuration = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        showShareAction = true;
        timeBlinkOn = false;
        // Activities are constructed on the main thread, so work posted to this handler runs
        // there.
        uiHandler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service instance, which this activity then
                // calls directly.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                
                // Playlists are reconciled only once both exist. If the service has nothing
                // queued, it adopts ours. If it already holds the same list, ours is replaced by
                // the service's instance and the adapter is given that instance, so activity and
                // service share one object. A different non-empty service playlist is left alone.
                if ((playlist != null) &&
                    (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                    
                    // Cache states depend on what the service plays, so they are checked again now
                    // that the service is known.
                    startCacheUpdate();
                    
                    // A track index from the launching intent wins over autoStartPending. Both are
                    // cleared so a later reconnect does not play again. As in updateList, playing
                    // starts only when the service is stopped, or paused on another playlist.
                    boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                    // plays. If the service is playing, nothing starts, but the request is still
                    // dropped.
                    if (autoPlayTrack >= 0) {
                        if (serviceIdle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        if (serviceIdle) {
                            playTrack(0);
                        }
                        autoStartPending = false;
                    }
                }
                // Redraws the menu so onPrepareOptionsMenu can show the go-to-current-track item
                // now that the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Same binder pattern as the audio connection.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                
                // Selects the shared cache file, then asks the service to load this podcast's own
                // cache file. AudioCacheServiceReceiver reruns the cache update when a LOADED
                // broadcast names either file.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast_1617132364_80ee3b13f6_cache.dat");
                
                // If the service is already playing this playlist, it is marked active again.
                if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    audioService.setActive(true);
                }
                
                // Gives the adapter the live cache so rows show download states.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setCacheStatusSource(cacheService);
                
                startCacheUpdate();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Detaches the cache from the adapter so rows stop reading a service that is gone.
                cacheBound = false;
                adapterSource = null;
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setCacheStatusSource(null);
            }
        };
        
        // Blinks the current time view on each tick
        timeBlinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                // Skipped until setCurrentTimeText has found the time view. Each tick toggles
                // between visible and invisible, so two ticks make one blink.
                if (currentTimeView != null) {
                    if (timeBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
        
        seekUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // getPosition yields -1 when no position is available. The bar still
                        // receives -1, but the label shows 0:00 rather than a formatted negative
                        // time.
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing lets the loop stop by itself after a pause
                        // or stop; a new post is needed to start it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekUpdater, 1000L);
                        }
                    }
                }
            }
        };
        
    } // End of constructor
    
    /**
     * Supplies the layout that the base activity inflates.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    
    /**
     * Wraps the play intent for the audio service. Callers pass a fresh request code from
     * RequestCodes.next, because PendingIntents with equal intents and equal request codes are
     * shared, and with flags 0 a shared one keeps the extras it was first created with.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String name, int requestId) {
        return PendingIntent.getService(context, requestId, buildPlayIntent(context, playlist, trackIndex, name), 0);
    }
    
    /**
     * Builds the PLAY service intent. It carries the track index, player type 2, the playlist id
     * when there is one, the manager's action prefix and an optional title, plus a PendingIntent
     * that starts a load of this podcast's playlist file through the manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String name) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1617132364_80ee3b13f6_PlaylistManager.actionPrefix());

        // A null or empty name adds no TITLE extra.
        if ((name != null) && (!name.isEmpty())) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", name);
        }
        
        // The nested PendingIntent has its own request code, so it is never merged with the play
        // PendingIntent that carries this intent.
        Intent onLoadIntent = Podcast_1617132364_80ee3b13f6_PlaylistManager.loadIntent(context, "Podcast_1617132364_80ee3b13f6_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), onLoadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        
        return intent;
    }
    
    /**
     * Reconciles each playlist item's cache record with storage and with playback on a background
     * thread; onPostExecute then redraws the list only if something changed. It reads the
     * activity's playlist, audioService and cacheService fields without locks, and onStop cancels
     * it before it unbinds the services.
     */
    final class CacheUpdateTask extends AsyncTask {
        
        public CacheUpdateTask() {
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Copies the field into a local, so the loop keeps the same service object even if
            // onStop sets the field to null mid-run.
            final AudioCacheService cacheService = Podcast_1617132364_80ee3b13f6.this.cacheService;
            if ((playlist != null) &&
                (cacheService != null)){
                // storageOk gates every file existence check. While storage is unavailable, every
                // pinned or downloaded record is treated as having no file.
                boolean storageOk = StorageUtils.isExternalStorageAvailable();
                boolean writeCacheOk = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // With the service bound, the loop also syncs playback states. currentItem is
                    // AudioItem.empty() when the service plays another list. The branch that marks
                    // an item playing or paused also requires isPlayingCurrentPlaylist, so in that
                    // case no item is marked.
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop between items; items not yet visited keep their old records.
                    for(int i = 0; (i < length) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned record whose file is absent, or whose file name is
                                // empty, is unpinned. An unpinned DOWNLOADED record is pinned when
                                // its file exists and reset to NONE otherwise; both outcomes count
                                // as a change.
                                if (cacheItem.pinned) {
                                    boolean fileExists = storageOk &&
                                                         (cacheService != null) &&
                                                         (cacheItem.fileName != null) &&
                                                         (cacheItem.fileName.length() > 0) &&
                                                         (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(fileExists == false) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageOk &&
                                                             (cacheService != null) &&
                                                             (cacheItem.fileName != null) &&
                                                             (cacheItem.fileName.length() > 0) &&
                                                             (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if(fileExists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when downloads are allowed, but
                                // only if they are remote and not live streams. An item still
                                // marked PLAYING or STREAMING that is not the service's current
                                // item of this playlist is set to STOPPED. The state is read from
                                // the cacheItem fetched before the updates above.
                                if ((writeCacheOk != false) &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) &&
                                        (item.type.isLiveStream() == false)) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                           (state == CacheItem.CacheState.STREAMING)) {
                                    if ((isPlayingCurrentPlaylist != false) &&
                                        (itemIsCurrentItem != false)) {
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item of this playlist is marked STREAMING or
                            // PLAYING while playing, and PAUSED while paused. This counts as a
                            // change on every run, so the list is redrawn whenever playback is
                            // active.
                            if ((isPlayingCurrentPlaylist != false) &&
                                (itemIsCurrentItem != false)) {
                                if (audioService.isPlaying()) {
                                    changed = true;
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    changed = true;
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                            } 
                        }
                    }
                } else {
                    // Without the audio service, only storage is checked. continue skips the
                    // changed flag for records that are already consistent: a pinned record with
                    // its file, or an unpinned record not in DOWNLOADED. Example: a pinned record
                    // with its file present causes no change; with the file absent it is unpinned
                    // and sets changed.
                    int length = playlist.size();
                    for(int i = 0; (i < length) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = storageOk &&
                                                         (cacheService != null) &&
                                                         (cacheItem.fileName != null) &&
                                                         (cacheItem.fileName.length() > 0) &&
                                                         (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(fileExists == false) {
                                        cacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageOk &&
                                                             (cacheService != null) &&
                                                             (cacheItem.fileName != null) &&
                                                             (cacheItem.fileName.length() > 0) &&
                                                             (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if(fileExists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }
            // Autoboxed to Boolean for onPostExecute. A run with no playlist or no cache service
            // returns false.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled task never redraws, and an unchanged result avoids redrawing every row.
            if ((isCancelled() == false) &&
                (changed != false)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }    // End of class CacheUpdateTask
    
    /**
     * Builds the share sentence for one item: the title, an optional bracket of album, artist and
     * formatted date, then the uri, all passed into the listening_to string. Example: title Ep 1,
     * artist Ann and no album or date give Ep 1 (Ann), a space and the uri. Without a title only
     * the uri is used, and with neither the format receives an empty string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0); 
                boolean hasYear = (year != null) && (year.length() > 0);
                
                // The bracket is added only when at least one of album, artist or date is present.
                // Album comes first, then artist, then date, with a comma before each later part.
                if ((hasAlbum != false) ||
                    (hasArtist != false) ||
                    (hasYear != false)) {
                    title = title + " (";
                    if (hasAlbum != false) {
                        title += album;
                        if (hasArtist != false) {
                            title += ", " + artist;
                        }
                        if (hasYear != false) {
                            // The date text is parsed by DateParser and formatted for the device
                            // locale, with abbreviated names and the year shown.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                                                     date.getTime(),
                                                                     (DateUtils.FORMAT_ABBREV_ALL |
                                                                      DateUtils.FORMAT_SHOW_YEAR));
                        }
                    } else if (hasArtist != false) {
                        title += artist;
                        if (hasYear != false) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                                                     date.getTime(),
                                                                     (DateUtils.FORMAT_ABBREV_ALL |
                                                                      DateUtils.FORMAT_SHOW_YEAR));
                        }
                    } else if (hasYear != false) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                                          date.getTime(),
                                                          (DateUtils.FORMAT_ABBREV_ALL |
                                                           DateUtils.FORMAT_SHOW_YEAR));
                    }
                    title += ")";
                }
                // title is non-empty here, so a space always separates it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
                if (title.length() > 0) {
                    shareText = title;
                }
            } else {
                String path = audioItem.uri;
                if ((path != null) && (path.length() > 0)) {
                    shareText = audioItem.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, shareText);
    }
    
    /**
     * Carries out a ringtone, notification or alarm request (group 1, 2 or 3) once
     * WRITE_EXTERNAL_STORAGE is granted. The pending fields are set first because the grant may
     * arrive later in onRequestPermissionsResult, which reads pendingPermissionItem. If permission
     * is already held, the sound is set here and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int group, int currentItemIndex) {
        pendingPermissionGroup = group;
        pendingPermissionItem = currentItemIndex;

        if (ContextCompat.checkSelfPermission(this,
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            
            // When the platform says a rationale should be shown, the request waits for OK in a
            // dialog; Cancel or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // pendingPermissionGroup serves as the request code,
                                                 // matching the REQUEST_WRITE_EXTERNAL_STORAGE
                                                 // constants.
                                                 ActivityCompat.requestPermissions(Podcast_1617132364_80ee3b13f6.this,
                                                                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                         pendingPermissionGroup);
                                                 break;
                                             case DialogInterface.BUTTON_NEGATIVE:
                                             default:
                                                 pendingPermissionGroup = -1;
                                                 pendingPermissionItem = -1;
                                                 break;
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
                // No rationale is needed, so the permission is requested directly with the group
                // number as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        group);
            } 
        } else {
            // Group 1 is a ringtone, 2 a notification sound and 3 an alarm. Any other group sets
            // nothing but still clears the pending fields.
            switch(group) {
            case 1:
                setRingtone(currentItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(currentItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(currentItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this podcast's saved JSON playlist, sending maxAge
     * as a millisecond count. PlaylistManagerReceiver listens for the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED answers, and on the second it starts an expansion instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Podcast_1617132364_80ee3b13f6_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                        "Podcast_1617132364_80ee3b13f6_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(intent);
    }
    
    /**
     * Called with a lookup result. It clears the task and the item at once, then posts the dialog
     * work to uiHandler. The posted work removes the progress dialog, fills the info fields and
     * shows DIALOG_TRACK_INFO, whose onPrepareDialog renders them.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        backgroundTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   removeDialog(DIALOG_GETTING_TRACK_INFO);
                                   String shoutcastInfo = "";
                                   // A real result puts the current song under the item title,
                                   // after a blank line, and builds a five-line listener summary:
                                   // online status, current and unique listeners, peak, maximum
                                   // and bitrate. A null or empty result leaves only the item
                                   // title.
                                   if ((result != null) &&
                                       (result != DownloadResult.empty())) {
                                       String newline = System.getProperty("line.separator");
                                       if (result.getSongTitle().length() > 0) {
                                           infoTitle = item.title + newline + newline + result.getSongTitle();
                                       } else {
                                           infoTitle = item.title;
                                       }
                                      
                                       shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                                       getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                                       getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                                       getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                                       getString(R.string.metadata_bitrate, result.bitrate);
                                   } else {
                                       infoTitle = item.title;
                                   }
                                   
                                   infoShoutcast = shoutcastInfo;
                                   // Artist, album and year are cleared, so onPrepareDialog hides
                                   // those three sections in this dialog.
                                   infoArtist = "";
                                   infoAlbum = "";
                                   infoYear = "";
                                   infoDescription = item.description;
                                   // A fresh dialog starts scrolled to the top.
                                   infoScrollY = 0;
                                   showingTrackInfo = true;
                                   showDialog(DIALOG_TRACK_INFO);
                                   isNewBadHtml(item.uri);
                               }
        });
        }
    }
    
    /**
     * Applies a repeat mode to the service and to the playlist, stores its name under REPEAT_MODE
     * in a private preferences file, then shows statusMessage in the shared toast. The options
     * menu passes null and changes the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            if ((statusMessage != null) && (statusMessage.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }        
    }
    
    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog by back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * True for any non-null uri that differs from lastBadHtml, and false for a null uri. While
     * lastBadHtml is null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(final String html) {
        return (html != null) && (html.equals(lastBadHtml) == false); 
    }
    
    /**
     * Loaded and expanded playlists always start with repeat off, whatever mode was set before.
     */
    private static Playlist.RepeatMode getRepeatModeForLoad() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * Used when the app may not change system settings. It explains in a dialog, then opens the
     * system settings screen for this package with REQUEST_WRITE_SETTINGS. The pending group and
     * position stay set while that screen is open, so onActivityResult can continue with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettings(final int group, final int currentItemIndex) {
        pendingPermissionGroup = group;
        pendingPermissionItem = currentItemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                             new DialogInterface.OnClickListener() {
        
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                         startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         pendingPermissionGroup = -1;
                                         pendingPermissionItem = -1;
                                         break;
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
     * Shows s in the track title view, caching the view lookup. The text is kept in statusText
     * even when the view is absent, so it can still be saved.
     */
    private void showStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }
    
    /**
     * Looks up the time view once and reuses it afterwards; if no view is found, the text is
     * dropped.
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
     * Positions are passed to TimeFormatter.formatMillis as milliseconds.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }
    
    /**
     * Starts playback of one playlist index through the audio service. The index becomes the
     * playlist's current index even if nothing plays. The item is taken from the adapter, and
     * nothing is sent if there is no item or no service. A saved cache progress of 0 or more is
     * added as SEEK_TO so playback resumes there; -1 adds no seek.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so the index refers
                // to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
                
                int progress = -1;
                if (cacheService != null) {
                    progress = cacheService.getProgress(item.uri);
                    if (progress >= 0) {
                        serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                    }
                }
                startService(serviceIntent);
                // Makes the next showStatusText look the title view up again.
                trackTitleView = null;
                
                // A play started while unbound also binds, using the same intent.
                if (serviceBound == false) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    /**
     * Checks in order: mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones only, a phone. The first check that fails shows its own toast. When every
     * check passes, SetRingtoneService receives the item, the playlist folder and the ringtone
     * type.
     */
    private void setRingtone(int currentItemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(currentItemIndex)) {
                    item = playlist.getItem(currentItemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream() == false) {
                        // Only ringtones need a phone. Notification and alarm sounds are allowed on
                        // devices without one.
                        boolean ok = hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE);
                        if (ok != false) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. setRingtone passes only the three types handled here.
     */
    private String ringtoneTypeName(final int type) {
        int resId = -1;
        
        switch(type) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }
    
    /**
     * Returns podcast_event.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * Asks the playlist manager to expand this podcast's track arrays into a playlist and then
     * save it. The manager's cached playlist is first seeded from a builder carrying the name,
     * manual source, current shuffle mode, repeat off and the detail activity class. The four
     * resource array ids describe the tracks, and the refresh spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Podcast_1617132364_80ee3b13f6_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast_1617132364_80ee3b13f6/podcast_playlist_144";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // currentShuffleMode is read before any new playlist arrives, so the present shuffle
        // setting carries over.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6_Episode";
        Podcast_1617132364_80ee3b13f6_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                        com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                        com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                        "Podcast_1617132364_80ee3b13f6_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        
        showRefreshProgress();
    }
    
    /**
     * Shows the playlist. The first call creates the adapter with the cache service; later calls
     * hand the adapter the current playlist and, when bound, the cache. The saved scroll position
     * is then restored. Afterwards a pending auto-play is served the same way onServiceConnected
     * serves it, so whichever of playlist and service arrives last starts playback.
     */
    private void updateList() {
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null) {
            int resource = com.mivorio.dev5592.app130677.R.layout.podcast_list_row_podcast_1617132364_80ee3b13f6;
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        cacheService,
                                                        resource));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListPosition();
        
        // Auto-play needs both playlist and service; otherwise the request waits for
        // onServiceConnected.
        if ((playlist != null) &&
            (audioService != null)) {
            // Example: with AutoPlayTrack 2 and the service paused on a different playlist, track
            // 2 plays. Paused on this playlist, the service is left paused and the request is
            // dropped.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped();
                boolean paused = audioService.isPaused() && (isCurrentPlaylist == false);
                if (playing != false || paused != false) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped();
                boolean paused = audioService.isPaused() && (isCurrentPlaylist == false);
                if (playing != false || paused  != false) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }
    
    /**
     * Priority order: the shown playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists. The result is null if the existing playlist has no mode set.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to row
     * 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, turning -1 (no row fully visible) into 0, plus the
     * playlist's playback state name and current index. Nothing is stored before the layout
     * manager exists.
     */
    private void saveListPosition() {
        int currentPosition = -1;
        if (layoutManager != null) {
            currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a playlist that isSamePlaylist treats as the shown one. Buttons,
     * menus and receivers use it to decide whether to command the service or only the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
               (playlist != null) &&
               (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) &&
            (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the loaded list to playlist before calling, so this compares the
                // service's list with the loaded one. When they match, the index stays as it is
                // and only the playback state is copied.
                if (servicePlaylist.matches(playlist) == false) {
                    // A service playing some other list is not disturbed, and the loaded list is
                    // not handed to it.
                    if (servicePlaylist.isSamePlaylist(loadedPlaylist) == false) {
                        return;
                    }
                    // Recovers the playing track's position in the reloaded list. The service's
                    // own index is used when it still points at the service's current item;
                    // otherwise the item is searched by equality, then by uri. Example: the
                    // playing episode was index 3 but sits at 5 after the reload, so indexOf finds
                    // 5. With no match or no current item the result is -1, and an invalid index
                    // is not applied.
                    int newCurrentPosition = servicePlaylist.getCurrentIndex();
                    if ((newCurrentPosition == -1) ||
                        (AudioItem.areSame(servicePlaylist.getItem(newCurrentPosition), audioService.getCurrentItem()) == false)) {
                        AudioItem positionItem = audioService.getCurrentItem();
                        if (positionItem != null) {
                            newCurrentPosition = loadedPlaylist.indexOf(positionItem);
                            if (newCurrentPosition == -1) {
                                newCurrentPosition = loadedPlaylist.indexOfUri(positionItem.uri);
                            }
                        } else {
                            newCurrentPosition = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(newCurrentPosition)) {
                        loadedPlaylist.setCurrentIndex(newCurrentPosition);
                    }
                }
                // The loaded list takes the service's playback state, so rows show the right play
                // or pause status.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or holds this one; the service then holds
            // the loaded object.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts a new reconciliation. It runs when either service connects and when a LOADED
     * broadcast names one of this screen's cache files.
     */
    private void startCacheUpdate() {
        cacheTask = new CacheUpdateTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Before Android 6.0 apps may write system settings without asking, so the result is true;
     * from 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = (telephonyManager == null) ||
                           (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;        
    }
        
    /**
     * Only the MEDIA_MOUNTED state counts; read-only or unmounted storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Base activity hooks: no custom window colour, a toolbar, and not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with a fixed key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev5592.app130677.R.string.Podcast_1617132364_80ee3b13f6_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Spins the refresh item when the menu exists. Otherwise the request is kept in
     * refreshInProgress, so onCreateOptionsMenu starts the spinner later and onSaveInstanceState
     * carries the request across recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The spinner is now visible, so nothing is left pending.
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh item if it exists, and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }
    /**
     * Hands the current playlist to the manager through its static cache, then asks the manager to
     * save it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Podcast_1617132364_80ee3b13f6_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                        "Podcast_1617132364_80ee3b13f6_playlist.json");
        Podcast_1617132364_80ee3b13f6_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Opens the episode detail screen for the tapped row, with CLEAR_TOP so an existing instance
     * above it is reused. The playlist travels through the manager's static cache rather than the
     * intent, and the launch runs through AdLoader.showInterstitial. Negative positions are
     * ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) return;
        
        Intent intent = new Intent(this, com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast_1617132364_80ee3b13f6_PlaylistManager.setCachedPlaylist(playlist);
        
        ActivityLaunchAction action = new ActivityLaunchAction(this, intent);
        AdLoader.showInterstitial(this, action);
    }
    
    /**
     * Builds the long-press menu for one row. Remote items not yet downloaded get download, stream
     * and player entries chosen by cache state. Local or downloaded items get play, pause, stop,
     * rewind and delete entries chosen by the playlist's playback state. Share is added for any
     * valid row, and without a cache service only the header and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int pos) {
        if ((playlist != null) &&
            (playlist.isValidIndex(pos))) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(com.mivorio.dev5592.app130677.R.string.audio_context_menu_title);
            }
    
            if (cacheService != null) {
                // currentItem means this row is the current index of the playlist the service is
                // playing.
                boolean currentItem = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos);
                if ((item != null) &&
                    (item.isRemote()) &&
                    (item.isLocalFile() == false) &&
                    (cacheService.isDownloaded(item.uri) == false)) {
                    if (showDownloadOptions) {
                        boolean download = false;
                        CacheItem.CacheState state = cacheService.getState(item.uri);
                        // Download (group 12) and download-and-play (group 11) are offered unless
                        // the item is queued, downloading, downloaded or playing.
                        // Download-and-play is also withheld while the item is streaming.
                        if ((state == CacheItem.CacheState.QUEUED) ||
                            (state == CacheItem.CacheState.DOWNLOADING) ||
                            (state == CacheItem.CacheState.DOWNLOADED) ||
                            (state == CacheItem.CacheState.PLAYING)) {
                        } else {
                            download = true;
                        }
                        if (download != false) {
                            if(cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11,
                                         pos,
                                         0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                     pos,
                                     0,
                                     R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel (group 13) appears only while the item is downloading.
                    boolean downloading = cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading != false) {
                        menu.add(13,
                                 pos,
                                 0,
                                 R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state = cacheService.getState(item.uri);
                    // Stream (group 14) is offered unless the item is already streaming,
                    // downloading, downloaded or playing.
                    if ((state == CacheItem.CacheState.STREAMING) ||
                        (state == CacheItem.CacheState.DOWNLOADING) ||
                        (state == CacheItem.CacheState.DOWNLOADED) ||
                        (state == CacheItem.CacheState.PLAYING)) {
                    } else {
                        menu.add(14,
                                 pos,
                                 0,
                                 R.string.audio_context_menu_stream);
                    }

                    // Pause (group 16) needs the row to be the service's current item and playing.
                    // Stop (group 17) needs it playing or paused, with rewind (group 18) added
                    // when the position is past 0. For any other row, rewind appears when the
                    // saved cache progress is above 0.
                    if ((currentItem != false) && audioService.isPlaying()) {
                        menu.add(16,
                                 pos,
                                 0,
                                 R.string.audio_context_menu_pause);
                    }
                    if ((currentItem != false) &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                 pos,
                                 0,
                                 R.string.audio_context_menu_stop);
                        if ((audioService != null) &&
                            (audioService.getPosition() > 0)) {
                            menu.add(18,
                                     pos,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                 pos,
                                 0,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or downloaded items use the shown playlist's playbackState. Example:
                    // the current row while Playing gets pause, stop and, past position 0, rewind,
                    // but no play. A row that is not current gets play, plus rewind only when it
                    // has saved progress.
                    AudioService.PlaybackState currentItemState = playlist.playbackState;
                    if ((currentItem == false) ||
                        (currentItemState != AudioService.PlaybackState.Playing)) {
                        menu.add(15,
                                 pos,
                                 0,
                                 R.string.audio_context_menu_play);
                    }
                    if (currentItem) {
                        if ((currentItemState == AudioService.PlaybackState.Playing) ||
                            (currentItemState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16,
                                     pos,
                                     0,
                                     R.string.audio_context_menu_pause);
                        }
                        if (currentItemState != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                     pos,
                                     0,
                                     R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) &&
                            (audioService.getPosition() > 0)) {
                            menu.add(18,
                                     pos,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if(cacheService.getProgress(item.uri) > 0) {
                            menu.add(18,
                                     pos,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete (group 19) appears only for a downloaded file.
                    if ((item != null) &&
                        (cacheService.isDownloaded(item.uri))) {
                        menu.add(19,
                                 pos,
                                 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share (group 4) appears for every valid row while shareEnabled is set.
            if (shareEnabled != false) {
                menu.add(4,
                         pos,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Back from the system write-settings screen: if the permission is now granted, the pending
     * request continues into the storage permission step; otherwise it is dropped. Every request
     * code is also passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Handles the player buttons and the shuffle and repeat indicators by view id. Play hands the
     * shown playlist to the service and starts its current index, or index 0 without a playlist.
     * Prev and next command the service when it plays this list; otherwise they move the local
     * current index and redraw the rows, or show an error when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(intent);
                // Logs a Play analytics event.
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1617132364_80ee3b13f6");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode. Here only the
            // shown playlist's field is set, and a toast reports the new mode.
            Playlist.ShuffleMode shuffleMode;
            String message;
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step. Without a playlist the cycle starts from OFF.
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
    
    /**
     * Runs the action chosen in the context menu: the group id selects the action and the item id
     * is the row position. Group 6 opens the progress dialog, whose preparation starts the track
     * info lookup. Groups 1 to 3 set sounds through the permission chain, group 4 shares, and
     * groups 11 to 19 control downloads and playback. Unknown groups and item id -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        
        boolean logPlay = false;
        switch (groupId) {
        case 1:
            // Write-settings access comes first. With it, the storage permission step follows;
            // without it, the user is sent to the settings screen and onActivityResult resumes the
            // request.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText = buildShareText(audioItem);
                        // Falls back to naming the app if the built text comes out empty.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false)) {
                    // A fresh request code keeps this PendingIntent separate from the others, so
                    // each one keeps its own track index. When the cache service is bound,
                    // startDownload receives the PendingIntent; otherwise a DOWNLOAD intent with
                    // the AUTOPLAY extras carries it to the service.
                    int requestId = RequestCodes.next();
                    PendingIntent playIntent = getPlayPendingIntent(this, playlist, itemId, audioItem.title, requestId);
                    if (playIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        logPlay = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false)) {
                    // Plain download without playing, through the bound service or, when unbound,
                    // a start intent.
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        cacheService.download(audioItem.uri, false);
                    }
                }
            }
            break;
        case 13:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Stream and play both go through playTrack, which resumes at any saved progress.
        case 14:
        case 15:
            playTrack(itemId);
            logPlay = true;
            break;
        case 16:
            // Pause and stop act only on the service's current item of this playlist; for any
            // other row they do nothing.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Rewind: the playing item seeks to 0 and its saved progress is reset. For any other row
        // only the saved progress is reset, which needs the cache service. Rows are redrawn when
        // either happened.
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean rewound = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    rewound = true;
                }
                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        // Deletes through the bound cache service, or with a DELETE intent when the service is not
        // bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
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
        
        // Logs a Play analytics event for groups 11, 14 and 15.
        if (logPlay) {
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast_1617132364_80ee3b13f6");
        }
        return true;
    }
    
    /**
     * Saves the dialog and refresh state so onCreate can rebuild it after recreation. The scroll
     * offset is read from the live info view only while the dialog is showing; otherwise no offset
     * is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * The request codes match the ringtone groups, and a grant sets the matching sound for
     * pendingPermissionItem. Unknown codes go to the base class. Whatever the outcome, the pending
     * fields are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean ok = false;
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
            ok = (grantResults.length > 0) &&
                 (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (ok != false) {
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
            ok = (grantResults.length > 0) &&
                 (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (ok != false) {
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
            ok = (grantResults.length > 0) &&
                 (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (ok != false) {
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Handles toolbar items. handled is set false for items this method does not claim, so the
     * base class gets those too. The two shuffle items change the playlist but still report
     * unhandled, and the repeat items report unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        if (id == com.mivorio.dev5592.app130677.R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        } else if (id == R.id.goto_current_track) {
            // Go-to-current needs a playlist the service is playing and a current index;
            // onPrepareOptionsMenu uses the same test to set the item's visibility.
            boolean gotoFailed = (playlist == null) ||
                                 (audioService == null) ||
                                 (playlist.isSamePlaylist(audioService.getPlaylist()) == false) ||
                                 (playlist.getCurrentIndex() == -1);
            if (gotoFailed == false) {
                Intent intent = new Intent(this, Podcast_1617132364_80ee3b13f6_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int index = playlist.getCurrentIndex();
                intent.putExtra("TRACK_INDEX", index);
                Podcast_1617132364_80ee3b13f6_PlaylistManager.setCachedPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                     .show();            
            }
        } else if (id == R.id.share) {
            // While the service is active, shares its now-playing text, unless it is empty or the
            // no_track placeholder, followed by the playing uri. Otherwise the shown playlist's
            // current item is described with buildShareText. An empty result falls back to naming
            // the app.
            String shareText = "";
            if ((audioService != null) &&
                (audioService.isActive())) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) &&
                    (nowPlaying.length() > 0) &&
                    (!nowPlaying.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if ((playlist != null) &&
                       (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildShareText(currentItem);
            }
            if ((shareText == null) ||
                (shareText.length() == 0)) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.refresh) {
            // Saves the scroll position before the refresh, so updateList can return to it once
            // the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            
            Analytics.trackEvent("Podcast", "Refresh", "Podcast_1617132364_80ee3b13f6");
            return true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            handled = false;
        } else {
            handled = false;
        }
        return (handled != false) || super.onOptionsItemSelected(item);
    }

    
    /**
     * Inflates the options menu. Share is pinned to the toolbar when showShareAction is set and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner request made before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.share);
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
        
        if (needRefreshAction != false) {
            refreshMenuItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows go-to-current-track only when the service plays this playlist and the playlist has a
     * current index. The supportInvalidateOptionsMenu calls made after binding and loading rerun
     * this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrentPlaylist && (index != -1)) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A -1 swatch leaves the previous colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    /**
     * Fills the two managed dialogs each time they are shown. In track info, the artist, album,
     * year, shoutcast and description sections show their heading, divider and text only when the
     * text is non-empty; otherwise all three are GONE. Preparing the progress dialog starts the
     * lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo == false) ||
                (infoView == null)) {
                return;
            }
            TextView titleTextView = (TextView)infoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title;
                // An empty title shows the track_has_no_title text.
                if ((infoTitle != null) && (infoTitle.length() > 0)) {
                    title = infoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }
            
            View textHeading = infoView.findViewById(R.id.artist_heading);
            View textDivider = infoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)infoView.findViewById(R.id.artist_text);
            if ((infoArtist != null) &&
                (infoArtist.length() > 0)) {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            textHeading = infoView.findViewById(R.id.album_heading);
            textDivider = infoView.findViewById(R.id.album_line);
            textView = (TextView)infoView.findViewById(R.id.album_text);
            if ((infoAlbum != null) &&
                (infoAlbum.length() > 0)) {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            
            textHeading = infoView.findViewById(R.id.year_heading);
            textDivider = infoView.findViewById(R.id.year_line);
            textView = (TextView)infoView.findViewById(R.id.year_text);
            if ((infoYear != null) &&
                (infoYear.length() > 0)) {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            
            textHeading = infoView.findViewById(R.id.shoutcast_heading);
            textDivider = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
            if ((infoShoutcast != null) &&
                (infoShoutcast.length() > 0)) {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            textHeading = infoView.findViewById(R.id.description_heading);
            textDivider = infoView.findViewById(R.id.description_line);
            textView = (TextView)infoView.findViewById(R.id.description_text);
            if ((infoDescription != null) &&
                (infoDescription.length() > 0)) {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);
                    
                    // The scroll is restored in a post, so it runs after the new description text
                    // is laid out and the content has its new height.
                    final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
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
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup by item kind. A live stream is fetched with Downloader unless
            // isNewBadHtml rejects its uri, in which case an empty result shows the basic dialog
            // at once. Assets are read by AssetInfoTask from an asset file descriptor, and
            // anything else goes to RemoteInfoTask by uri. Each task is stored in backgroundTask
            // so it can be cancelled.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                     if (isNewBadHtml(item.uri)) {
                         trackInfoItem = item;
                         Downloader.DownloadListener listener = new Podcast_1617132364_80ee3b13f6TrackInfoDownloadListener(this, item);
                         Downloader downloader = new Downloader(listener);
                         backgroundTask = downloader;
                         downloader.execute(item.uri);
                     } else {
                         showTrackInfo(item, DownloadResult.empty());
                     }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new Podcast_1617132364_80ee3b13f6TrackInfoLoadedCallback(this, item);
    
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        backgroundTask = assetTask;
                        try {
                            String filename = item.uri;
                            // The asset path is the playlist folder plus the uri. Example: folder
                            // audio and uri ep1.mp3 give audio/ep1.mp3; a null or empty folder
                            // uses the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) &&
                                ("".equals(folder) == false)) {
                                filename = folder + "/" + filename;
                            }
                            
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup: the state is
                            // cleared, and through uiHandler the progress dialog is removed and an
                            // error toast is shown.
                            e.printStackTrace();
                            backgroundTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast_1617132364_80ee3b13f6.this,
                                                       R.string.unable_to_get_track_info,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        backgroundTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item, the progress dialog is closed and an error toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast_1617132364_80ee3b13f6.this,
                                           R.string.unable_to_get_track_info,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the two dialogs on first use. The track info dialog inflates a new infoView each
     * time it is created, and OK or cancel end showingTrackInfo. When a lookup is running,
     * cancelling the progress dialog cancels it, forgets the item and removes the dialog, so the
     * dialog is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            
            dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                   
                                                   @Override
                                                   public void onCancel(DialogInterface dialog) {
                                                       if(backgroundTask != null) {
                                                           backgroundTask.cancel(true);
                                                           backgroundTask = null;
                                                           trackInfoItem = null;
                                                           removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the list, restores the dialog and refresh state, reads an auto-play request and
     * decides how the playlist is obtained. Services are not bound here; onStart binds them, so
     * the playlist and the service can arrive in either order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        super.setToolbarTitle(R.string.Podcast_1617132364_80ee3b13f6_activity_title);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        WindowManager windowManager;
        Display defaultDisplay;
        boolean restoreState = false;

        if (accentColor == -1) accentColor = AppUtils.getAccentColor(this);
        
        // restoreState becomes true when the info dialog was showing or a lookup was pending;
        // below, this makes loadPlaylist use a max age of 0.
        if (savedInstanceState != null) {
            restoreState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreState = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            // The refresh flags are restored, so onCreateOptionsMenu keeps the refresh item and
            // starts its spinner again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Auto-play is read only on a first launch, not on recreation, so rotating the screen does
        // not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // When the manager is neither loading nor holding the playlist, an expandable playlist is
        // loaded with a 24 hour max age (1000 × 60 × 60 × 24 = 86,400,000 ms), or 0 when dialog
        // state was restored. A fixed playlist is instead built here from the four track arrays,
        // with manual source, current shuffle, repeat off and the detail activity, and shown right
        // away.
        if (Podcast_1617132364_80ee3b13f6_PlaylistManager.isLoadingOrLoaded(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                                            com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_types,
                                            com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_files);
            if (playlistExpandable != false) {
                needRefreshAction = true;
                long maxAge = 1000L * 60L * 60L * 24L; // 24 hours
                if ((showingTrackInfo != false) ||
                   (restoreState != false)) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast_1617132364_80ee3b13f6/podcast_playlist_144";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                                     com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_files,
                                     com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_titles,
                                     com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_descriptions,
                                     com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6_Episode";
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            // The manager is already loading or holds the playlist. On a first launch the refresh
            // flags are recomputed, and the spinner is shown if an expansion is still running; the
            // playlist itself arrives through the manager's broadcasts.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_types,
                                                com.mivorio.dev5592.app130677.R.array.Podcast_1617132364_80ee3b13f6_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Podcast_1617132364_80ee3b13f6_PlaylistManager.isExpanding(this) != false) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBanner(this,
                   (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Records the current display rotation in lastRotation.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
    }    // End of onCreate
    
    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                   (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any running info lookup and drops the item and service references before the base
     * class finishes.
     */
    @Override
    public void onDestroy() {
        if(backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Returning from the stopped state, the manager's status decides the refresh for an expandable
     * playlist. EXPANDED starts a new expansion and SAVED reloads the file with a 24 hour max age;
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if ((playlistExpandable != false)) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast_1617132364_80ee3b13f6_PlaylistManager.readStatus(this);
            switch (playlistStatus) {
            case EXPANDED: {
                expandPlaylist();
                break;
            }
            case SAVED: {
                long maxAge = 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(maxAge);
                break;
            }
            default:
                break;
            } 
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Saves the list scroll position each time the screen leaves the foreground, for
     * restoreListPosition to use.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Marks that a configuration change is recreating the activity; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Reads the default play mode, binds the audio service, starts and binds the cache service,
     * and registers the four receivers. Binds are skipped while already bound or requested; onStop
     * clears those flags, so a later start binds again.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
        if ((serviceBound == false) &&
            (serviceBindRequested == false)) {
            serviceBindRequested = true;
            // This intent is used with bindService only; with BIND_AUTO_CREATE the service is
            // created if it is not running.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((cacheBound == false) &&
            (cacheBindRequested == false)) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START",
                                       null,
                                       this.getApplicationContext(),
                                       AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are only selected and loaded again.
            if (cacheBound != false && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFileIfNotMarked("Podcast_1617132364_80ee3b13f6_cache.dat");
            }
        }
        
        IntentFilter filter;
        
        // Cache broadcasts for downloads, status changes, deletions, cache file loads, cancels and
        // errors, all handled by AudioCacheServiceReceiver.
        if(cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        // Player broadcasts for state, now-playing text, position, track changes and errors.
        if(audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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
        
        if(ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
            
        }
        
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if(playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy saving or
     * expanding. The cache task is cancelled before either service is released; then the services
     * are unbound, the receivers unregistered, the cached views forgotten and the spinner hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if ((playlistExpandable != false) &&
            (Podcast_1617132364_80ee3b13f6_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Also unbinds when a bind was only requested, since bindService has already registered
        // the connection.
        if (serviceBound != false || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        // The rows stop reading the cache service before it is released.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheStatusSource(null);
        
        // requestSaveCache is called before cacheService is cleared, so it receives the bound
        // service. The service is released when it is bound or a bind is pending.
        AudioCacheService.requestSaveCache(this, cacheService);
        // Once cacheService is null, download and delete actions use intents until the next bind.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    /**
     * Receives SetRingtoneService results and tells RINGTONE_SET apart from ERROR by their action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ok = "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action);
            if (ok == false) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles player broadcasts only while the service plays this playlist, so playback of another
     * list does not touch these rows. A state change redraws every row, a position update moves
     * the seek bar and time label when the bar exists, and an error message replaces the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if(!isPlayingCurrentPlaylist()) return;
            
            if("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }                
            } else if("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }    // End of class AudioServiceReceiver
    
    /**
     * Handles cache broadcasts whatever the player is doing. STATUS_CHANGE redraws the rows,
     * DELETED shows a toast when the uri belongs to this playlist, LOADED for the shared or this
     * podcast's cache file reruns the reconciliation and redraws, and ERROR shows a non-empty
     * message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if (("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) || 
                ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((url != null) &&
                    (url.length() > 0) &&
                    (playlist != null)) {
                    playlist.indexOfUri(url);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((file != null) &&
                    (file.length() > 0) &&
                    (playlist != null)) {
                    int position = playlist.indexOfUri(file);
                    if (position != -1) {
                        Toast.makeText(Podcast_1617132364_80ee3b13f6.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if ((filename != null) &&
                    ((filename.equals("audio_cache.dat") != false) ||
                     (filename.equals("Podcast_1617132364_80ee3b13f6_cache.dat") != false))) {
                    startCacheUpdate();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) &&
                        (errorMessage.length() > 0)) {
                        Toast.makeText(Podcast_1617132364_80ee3b13f6.this,
                                       errorMessage,
                                       Toast.LENGTH_LONG).show();
                    }
            }
        }
    }    // End of class AudioCacheServiceReceiver
    
    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's cached playlist
     * with repeat off and the present shuffle mode, sync the service and redraw; LOADED also saves
     * the list again and EXPANDED ends the spinner. NOT_LOADED starts an expansion, and an ERROR
     * with ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            
            if ("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before the playlist field is replaced, because it compares
                // the service's list with the old one. It is true when the service has no list or
                // the same one, and in that case the service receives the new object below.
                playing = (audioService != null) &&
                          ((audioService.getPlaylist() == null) ||
                           (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                // Read from the old playlist before it is replaced, so the shuffle mode carries
                // over.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1617132364_80ee3b13f6_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // syncServicePlaylist runs before updateList, so a recovered current index is
                    // in place when the rows are drawn and any auto-play runs.
                    syncServicePlaylist(playlist);
                    updateList();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (playing != false) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playing = (audioService != null) &&
                          ((audioService.getPlaylist() == null) ||
                           (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1617132364_80ee3b13f6_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    updateList();

                    if (playing != false) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast_1617132364_80ee3b13f6.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }    // End of class PlaylistManagerReceiver
    
}
