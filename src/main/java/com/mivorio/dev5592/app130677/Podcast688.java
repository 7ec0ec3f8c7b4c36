/*
 * Shows a podcast episode list and connects it to a playback service and a download cache service.
 * The list comes from a separate playlist manager service, either loaded from a saved JSON file or
 * expanded from resource arrays, and it is handed over through that manager's static
 * loaded-playlist slot. The manager's results come back as local broadcasts, and receivers
 * registered in onStart turn them into adapter refreshes. Rows offer play, pause, stop, rewind,
 * download, cancel, delete, share and sound-setting actions through a context menu, and track
 * details appear in two managed dialogs filled by background lookups. Both service bindings and
 * all receivers are set up in onStart and torn down in onStop.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * callback for the list adapter, so every user action on the list ends up in a method of this
 * class.
 */
public class Podcast688 extends MivorioActivity
    implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop; the null check in onStart keeps it from being registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound becomes true in onServiceConnected, while cacheBindRequested becomes true as soon
     * as bindService is called. onStop unbinds if either is set, so a bind still in progress is
     * also released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Track index waiting for a storage or write-settings permission before a sound can be set; -1
     * means nothing is pending. It is always set and cleared together with pendingRequestCode.
     */
    private int pendingPermissionSlot = -1;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; lookup
     * callbacks use it to reach dialog and view code.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and shown again in
     * onCreate, so an error message survives recreation.
     */
    private String statusText;
    /**
     * These track-info strings are filled by showTrackInfo and read by onPrepareDialog for dialog
     * 2. All of them are saved and restored with the instance state, so the dialog can be rebuilt
     * after rotation.
     */
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, read in onSaveInstanceState and
     * applied again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * In-flight info lookup started by onPrepareDialog. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is being fetched. It is parceled into the saved state, and a non-null value
     * on restore makes onCreate treat the info dialog as still wanted.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    String trackTitle;
    /**
     * Volatile because lookups may set it from another thread. isNewHtml compares item URIs with
     * it, and a match makes a live-stream lookup skip the download and show empty details.
     */
    volatile String lastBadHtml;
    private TextView trackTitleView;
    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getAccentColor; the value is later
     * passed to AppUtils.getAppName when a share text needs a fallback.
     */
    int stationId = -1;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists and is saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. This
     * selects the load path in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, and serviceBindRequested marks a bindService
     * call that onStop still has to undo.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Track to start from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by updateAdapter or by the playback connection, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    private static MivorioActivity.ParentChecker parentChecker;
    private View trackInfoView;
    /**
     * Set in the static block; when false the context menu offers neither download entry.
     */
    private static boolean downloadAndPlayEnabled;
    /**
     * Refresh action item captured in onCreateOptionsMenu. A null value means the menu is not
     * built yet or refresh was removed, and updateRefreshProgress then only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu replays it. It is also saved across recreation.
     */
    private boolean progressActive;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    /**
     * Toggled by blinkTask on each run, so the time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused for shuffle and repeat messages, so repeated taps replace the text of a
     * single toast rather than queue new ones.
     */
    private Toast toast = null;
    private int savedPositionB = -536870913;
    /**
     * Set when a configuration-change instance is retained and cleared in the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Request to autoplay the first track once the playlist and service are both ready. onCreate
     * sets it false, and the autoplay paths reset it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Each flag gates one sound-setting context group (1 ringtone, 2 notification, 3 alarm); when
     * a flag is false the selection is consumed without any action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private SeekBar seekBar;
    /**
     * Current list shown by the adapter. It is replaced by manager broadcasts and may be swapped
     * for the service's own instance when the playback service connects.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Latest cache reconciliation task. It is started after either service connects and after a
     * cache file loads, and it is cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheStatusSource loadTask;
    private int displayRotation = -1;
    private int toolbarColor;
    private int savedPositionA = -536870913;
    /**
     * Sound kind (1, 2 or 3) waiting for a permission; -1 means none. The same number is used as
     * the runtime permission request code, so onRequestPermissionsResult can map the answer back.
     */
    private int pendingRequestCode = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Wraps the play intent as a service PendingIntent. With flags 0, an existing PendingIntent
     * that has the same request code and an equal intent is returned unchanged, so
     * download-and-play passes a new code from RequestCodes.next() each time.
     */
    static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the manager's action prefix, and the title only when it is non-empty. It
     * also embeds a second PendingIntent that starts the manager loading Podcast688_playlist.json,
     * carried under PLAYLIST_LOAD_INTENT.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast688_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", trackTitle);
        }
        final Intent loadIntent = Podcast688_PlaylistManager.createLoadIntent(context, "Podcast688_playlist.json");
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's static loaded
     * playlist, NOT_LOADED falls back to expansion, and an ERROR carrying ERROR_EXPANDING stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous local list. A service with no playlist counts as playing
                // this one.
                final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is forced to OFF on every load. Shuffle comes from getShuffleMode, which
                // still reads the old playlist at this point, so the user's shuffle choice carries
                // over.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static slot; a null value means
                // nothing usable, and the broadcast then changes nothing.
                final Playlist loadedPlaylist = Podcast688_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before updateAdapter so the current index and playback state copied
                    // from the service are already in the new list when the rows are bound.
                    sendPlaylistInline(playlist);

                    updateAdapter();

                    // Only the LOADED branch saves here; the EXPANDED branch does not need to,
                    // because expandPlaylist asks the manager with SAVE_AFTER_EXPANDING set.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Re-runs onPrepareOptionsMenu so the go-to-current-track item follows the new
                    // list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the LOADED branch but without saving; the spinner is
                // stopped afterwards even when the manager supplied no playlist.
                final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Podcast688_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    sendPlaylistInline(playlist);

                    updateAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status arrives as an enum name. valueOf throws IllegalArgumentException for a
                // name that is not in PlaylistStatus, and a missing extra is skipped.
                final String statusValue = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the loaded list to the service and carries the playing position over when the
         * service holds an equivalent list. If the service list matches the local one, only the
         * playback state is copied; if it is the same playlist but differs, the index is
         * recomputed; if it is a different playlist, the method returns without handing anything
         * over.
         */
        private void sendPlaylistInline(final Playlist loadedPlaylist) {
            if (audioService == null || loadedPlaylist == null) {
                return;
            }
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The playlist field already refers to loadedPlaylist here, because the caller
                // assigned it first.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Trusts the service's index only while that index still points at the
                    // service's current item. Example: the index is 4 but the current item is now
                    // a different episode, so the item is searched in the new list by identity,
                    // then by URI; if neither finds it the index becomes -1.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            trackIndex = loadedPlaylist.indexOf(activeItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns cache service broadcasts into row redraws, toasts, or a new reconciliation pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is set in onCreate, before onStart registers this receiver, so only
                // the adapter can still be missing here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    final int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast688.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Reacts only to the two cache file names this activity selects when the cache
                // service connects; a load of any other file is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast688_cache.dat"))) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // An empty or missing message produces no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast688.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the UI, but only while the service is playing this activity's
     * playlist; broadcasts about another list return early.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives the seek bar and the time label; the label
                    // view is looked up lazily and cached.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Playback errors replace the title text, and through statusText they survive
                    // recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    static {
        downloadAndPlayEnabled = true;
        Podcast688.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Lower-cases the prefix and appends a suffix, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
     * list there. updateAdapter calls it after every adapter change.
     */
    private void restoreScrollPosition() {
        final SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION, returned when no row is fully
     * visible, is stored as 0. It also records the playback state name and current index, and
     * commit writes them synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        final SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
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

    /**
     * Builds an empty playlist shell with the shared name, MANUAL source, the current shuffle
     * mode, repeat OFF and the detail activity class, and stores it as the manager's loaded
     * playlist before sending EXPAND. The four parallel resource arrays describe the tracks, and
     * the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast688_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast688/" + "podcast_playlist_104";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = Podcast688.this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast688_Episode";

        Playlist expandedPlaylist = playlistExpander.build();

        Podcast688_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast688_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast688_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast688_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast688_track_types);

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast688_playlist.json");

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner, or remembers the request if the menu item does not exist
        // yet.
        updateRefreshProgress();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. A null view or an
     * unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first, so the TRACK_INDEX in the PLAY intent
                // refers to this list; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(intent);
                Podcast688.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast688");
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
            // If the service holds this list, the step is delegated to the service. Otherwise only
            // the local cursor moves and the rows are redrawn, without starting playback.
            final boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            final boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL. Only the playlist stores the new mode, so with no playlist only the
            // toast is shown.
            final Playlist.ShuffleMode mode = this.getShuffleMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = newMode;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = newMode;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode counts as OFF.
            final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
     * Opens the episode detail screen for the tapped row. The playlist is shared through the
     * manager's static slot rather than the intent, and the launch is deferred through AdLoader's
     * interstitial, which runs the ActivityLaunchAction.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast688_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast688_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the row menu. The group id encodes the action (11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share) and the item
     * id carries the row index that onContextItemSelected reads back. Playback and cache entries
     * appear only while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean currentTrack = true;
                // Remote items that are neither local nor downloaded take the streaming branch;
                // all other items take the play branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    CacheItem.CacheState cacheState;
                    if (downloadAndPlayEnabled) {
                        // Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING, and download-and-play is also hidden while STREAMING.
                        // Example: state NONE shows both entries, while STREAMING shows only
                        // download.
                        final boolean canDownload = audioCacheService != null
                                && (cacheState = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null && audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED item still gets it.
                    final boolean canStream = audioCacheService != null
                            && (cacheState = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // currentTrack stays true only when the service holds this list and this row
                    // is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        currentTrack = false;
                    }
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop is shown while the service is playing or paused, and rewind when it has
                    // moved past 0. For other rows, rewind appears when the cache remembers a
                    // progress above 0.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        currentTrack = false;
                    }
                    // This branch reads the playback state stored in the playlist, which
                    // sendPlaylistInline copies from the service, instead of asking the service.
                    final AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered for every row except the current track while it is Playing.
                    if (!currentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for files the cache reports as downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type. Each failure shows a toast and stops. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int indexOfTrack, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Podcast688.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Podcast688.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem sourceItem = null;
        if (playlist.isValidIndex(indexOfTrack)) {
            sourceItem = playlist.getItem(indexOfTrack);
        }
        if (sourceItem == null) {
            Toast.makeText(Podcast688.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (sourceItem.type.isLiveStream()) {
            final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Podcast688.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are still allowed on devices without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Podcast688.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", sourceItem);
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps a RingtoneManager type to its display string for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Falls back from the playlist's mode to the service's mode and finally to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Creates the adapter the first time, and afterwards swaps in the current playlist and cache
     * source. It then restores the scroll position and consumes any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast688));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on another list. Example: paused on this same list means no autoplay.
            if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not playback started, so a launch extra fires at most once.
            autoPlayTrack = -1;
        } else {
            if (!pendingAutoPlay) {
                return;
            }
            final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                playTrack(0);
            }
        }
        pendingAutoPlay = false;
    }

    /**
     * True only when a service is connected, a local list exists and the service's list is the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the local cursor, then reads the item through the adapter; if there is no adapter or
     * no item, it returns before touching the service. The service is given this list, marked
     * active and sent PLAY.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem playItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playItem = adapter.getItem(trackIndex);
        }

        if (playItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            // A remembered cache progress of 0 or more is sent as SEEK_TO, so an episode resumes
            // where it was left; a rewind stores 0, which restarts it.
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(playItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Binds with the same PLAY intent if no binding exists yet. onStop releases it because
            // serviceBindRequested is set.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Below API 23 no runtime check exists, so it returns true; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        final String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Remembers the sound kind and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, whose answer arrives in
     * onActivityResult; cancel, back or the negative button clears the pending pair.
     */
    private void requestWriteSettings(final int ringtoneType, final int indexOfTrack) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPermissionSlot = indexOfTrack;
        final String message;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast688.this.pendingRequestCode = -1;
                        Podcast688.this.pendingPermissionSlot = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast688.this.pendingRequestCode = -1;
                Podcast688.this.pendingPermissionSlot = -1;
            }
        });
    }

    /**
     * Stores the pending pair, then checks the storage permission. If it is missing, it shows a
     * rationale dialog or requests the permission directly and returns, leaving the pair for the
     * result callback. If it is granted, it maps kinds 1, 2 and 3 to RingtoneManager types, sets
     * the sound and clears the pair.
     */
    private void setRingtoneAfterPermission(final int ringtoneType, final int indexOfTrack) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPermissionSlot = indexOfTrack;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message;
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request code when the button is clicked, which is the
                                // sound kind stored above.
                                ActivityCompat.requestPermissions(Podcast688.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast688.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast688.this.pendingRequestCode = -1;
                                Podcast688.this.pendingPermissionSlot = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast688.this.pendingRequestCode = -1;
                        Podcast688.this.pendingPermissionSlot = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtone(indexOfTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(indexOfTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(indexOfTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionSlot = -1;
    }

    /**
     * Code 50 is the write-settings screen. If writing is now allowed and the pair is still
     * pending, the flow resumes; it may still stop at the storage permission check. A refusal
     * clears the pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionSlot != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingPermissionSlot);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionSlot = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are sound kinds. A grant sets the sound for the stored row, while a
     * denial or an empty result array (an interrupted request) does nothing. The pending pair is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionSlot, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingPermissionSlot = -1;
    }

    /**
     * The item id is the row index set when the menu was built; -1 passes the item to the base
     * class. Known groups return true even when their checks stop them from doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int indexOfTrack = item.getItemId();
        if (indexOfTrack == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Shows the progress dialog with id 3, whose onPrepareDialog starts the lookup for
            // pendingItem.
            case 6: {
                // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(indexOfTrack);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Settings that can already be written go straight to the permission flow; otherwise
            // the write-settings screen is requested first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, indexOfTrack);
                    } else {
                        requestWriteSettings(1, indexOfTrack);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, indexOfTrack);
                    } else {
                        requestWriteSettings(2, indexOfTrack);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, indexOfTrack);
                    } else {
                        requestWriteSettings(3, indexOfTrack);
                    }
                }
                break;
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Builds a plain-text send intent from describeItem and shows toasts for a
                        // missing item or playlist.
                        final AudioItem playItem = playlist.getItem(indexOfTrack);
                        if (playItem != null) {
                            String trackDescription = describeItem(playItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stream and play both go through playTrack, which resumes from any remembered cache
            // progress.
            case 14:
            case 15:
                // Stream or play
                playTrack(indexOfTrack);
                Podcast688.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast688");
                break;
            // Pause and stop act only on the service's current track of this list; other rows are
            // ignored.
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexOfTrack)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexOfTrack)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the service seeks to 0 and the cache progress is cleared. For
            // any other row only the cache progress is cleared, so the next playTrack sends
            // SEEK_TO 0.
            case 18: {
                // Rewind
                boolean updatePlaylistUI = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexOfTrack)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(indexOfTrack), 0);
                        }
                        updatePlaylistUI = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(indexOfTrack), 0);
                        updatePlaylistUI = true;
                    }
                    if (updatePlaylistUI) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Uses the bound cache service if there is one, or else starts it with a DOWNLOAD
            // intent with AUTOPLAY false. Local or live-stream items are skipped.
            case 12: {
                // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(indexOfTrack);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                break;
            }
            // Like download, but the cache service also receives a PendingIntent built by
            // createPendingIntent together with an autoplay flag.
            case 11: {
                // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(indexOfTrack);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent = createPendingIntent(this, playlist, indexOfTrack, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            Podcast688.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast688");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; with no binding the selection does nothing.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(indexOfTrack);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes through the bound service, or through a DELETE intent when it is not bound.
            case 19: {
                // Delete downloaded file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(indexOfTrack);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Reconciles cache records with the files on storage and with the playback service on a
     * background thread. doInBackground reads the fields once at the start and returns whether any
     * row changed; onPostExecute then redraws on the main thread.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(final Void... nothing) {
            boolean updatePlaylist = false;
            final AudioCacheService audioCacheService = Podcast688.this.audioCacheService;
            final Playlist playlist = Podcast688.this.playlist;
            if (playlist != null && audioCacheService != null) {
                final boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                // Queued items start downloading here only when StorageUtils allows it.
                final boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem activeItem = null;
                    if (playingThisPlaylist) {
                        activeItem = audioService.getCurrentItem();
                    } else {
                        // activeTrack only counts together with playingThisPlaylist, so the empty
                        // item only fills the variable when this list is not playing.
                        activeItem = AudioItem.empty();
                    }
                    final int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        boolean updateTrack = false;
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;
                            final boolean activeTrack = audioItem.isSameAs(activeItem);
                            if (audioCacheService.isTracked(itemUri)) {
                                final CacheItem existingItem = audioCacheService.getItem(itemUri);
                                // An unpinned DOWNLOADED record is pinned if its file exists on
                                // mounted storage; otherwise its state falls back to NONE.
                                if (!existingItem.pinned) {
                                    if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean requestPin = false;
                                        if (storageMounted && audioCacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0) {
                                            final File file = new File(audioCacheService.getFilePath(existingItem.fileName));
                                            if (file.exists()) {
                                                requestPin = true;
                                            }
                                        }
                                        if (requestPin) {
                                            audioCacheService.setPinned(itemUri, true);
                                        } else {
                                            audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updateTrack = true;
                                    }
                                } else {
                                    // A pinned record is unpinned when storage is unmounted, the
                                    // file name is empty or the file is gone.
                                    boolean unPinned = true;
                                    if (storageMounted && audioCacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0) {
                                        final File file = new File(audioCacheService.getFilePath(existingItem.fileName));
                                        if (file.exists()) {
                                            unPinned = false;
                                        }
                                    }
                                    if (unPinned) {
                                        audioCacheService.setPinned(itemUri, false);
                                        updateTrack = true;
                                    }
                                }
                                if (autoDownload && existingItem.state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (existingItem.state == CacheItem.CacheState.PLAYING || existingItem.state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !activeTrack) {
                                        audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        updateTrack = true;
                                    }
                                }
                            }
                            // The active track's state is copied from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (playingThisPlaylist && activeTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateTrack = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    updateTrack = true;
                                }
                            }
                            if (updateTrack) {
                                // Once any row changes the result stays true; unchanged rows never
                                // reset it.
                                updatePlaylist = updateTrack;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin reconciliation runs; playback states
                    // are left unchanged.
                    final int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        boolean updateTrack = false;
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;
                            if (audioCacheService.isTracked(itemUri)) {
                                final CacheItem existingItem = audioCacheService.getItem(itemUri);
                                if (!existingItem.pinned) {
                                    if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean requestPin = false;
                                        if (storageMounted && audioCacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0) {
                                            final File file = new File(audioCacheService.getFilePath(existingItem.fileName));
                                            if (file.exists()) {
                                                requestPin = true;
                                            }
                                        }
                                        if (requestPin) {
                                            audioCacheService.setPinned(itemUri, true);
                                        } else {
                                            audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updateTrack = true;
                                    }
                                } else {
                                    boolean unPinned = true;
                                    if (storageMounted && audioCacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0) {
                                        final File file = new File(audioCacheService.getFilePath(existingItem.fileName));
                                        if (file.exists()) {
                                            unPinned = false;
                                        }
                                    }
                                    if (unPinned) {
                                        audioCacheService.setPinned(itemUri, false);
                                        updateTrack = true;
                                    }
                                }
                            }
                            if (updateTrack) {
                                updatePlaylist = updateTrack;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return updatePlaylist;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // A cancelled task or a pass with no changes skips the redraw.
            if (!isCancelled() && result && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up the list, restores dialog and menu state, reads the autoplay extra on a fresh start,
     * and chooses how the playlist arrives. If the manager is busy, the activity waits for its
     * broadcasts; an expandable list is loaded from the saved file; a fixed list is built directly
     * from the four resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast688_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getAccentColor(this);
        }

        boolean showInfo = false;
        if (savedInstanceState != null) {
            // A restored pendingItem means an info lookup was running, so showInfo is forced on.
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a recreated activity does not start playback again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Create playlist
        if (!Podcast688_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast688_track_types, R.array.Podcast688_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 h = 24 * 60 * 60 * 1000 = 86,400,000 ms, the age limit passed to the
                // manager's load.
                long maxProgressAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showInfo) {
                    // 0 is passed instead when the info dialog is to be shown again.
                    maxProgressAge = 0;
                }
                loadPlaylist(maxProgressAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast688/" + "podcast_playlist_104";
                playlistExpander = playlistExpander.addTracks(this, R.array.Podcast688_track_files, R.array.Podcast688_track_titles, R.array.Podcast688_track_descriptions, R.array.Podcast688_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast688_Episode";
                // A fixed list is ready at once, so the adapter is set here instead of waiting for
                // a broadcast.
                playlist = playlistExpander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // because a restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast688_track_types, R.array.Podcast688_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast688_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Set stream type for volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info lookup and drops the service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to read the saved playlist file with the given age limit; its answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxProgressAge) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.action.LOAD", null, this, Podcast688_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast688_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxProgressAge);
        startService(loadIntent);
    }

    /**
     * Shows go-to-current-track only when the service holds this list and the list has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                visible = (playingThisPlaylist && currentTrackIndex != -1);
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows share as an action when enabled, and keeps refresh only for lists that need it. A
     * progress request made before the menu existed is replayed now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Options that set processed are consumed here; shuffle items and unknown ids fall through to
     * the base class. Any intent built in the switch is started after it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        final int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so restoreScrollPosition in updateAdapter
                // returns to the same row after PLAYLIST_EXPANDED.
                saveScrollPosition();

                expandPlaylist();

                Podcast688.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast688");
                processed = true;
                break;
            }
            case R.id.share: {
                String trackDescription = "";
                // With an active service the text is "listening to" the now-playing text followed
                // by the item URI. Example: now playing "Ep 3" and URI ep3.mp3 give the formatted
                // phrase, a space, then ep3.mp3. Otherwise the local current item is described,
                // and an empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
                    if (nowPlayingAudioItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += nowPlayingAudioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackDescription = describeItem(audioItem);
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                processed = true;
                break;
            }
            // Opens the detail screen at the service's current track of this list; in every other
            // case a toast reports that there is no current track.
            case R.id.goto_current_track: {
                int trackIndex = -1;
                boolean playingCurrentList = false;
                if (playlist != null && audioService != null) {
                    playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                    if (playingCurrentList && trackIndex != -1) {
                        intent = new Intent(this, Podcast688_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast688_PlaylistManager.setLoadedPlaylist(playlist);
                        processed = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }

        final boolean handled = processed || super.onOptionsItemSelected(item);
        return handled;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] parents = resources.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor) {
        // -1 is treated as no color and keeps the previous value.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast688_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the text first so it is saved even when the title view is missing, then looks the
     * view up once and caches it.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Called when a lookup finishes, possibly off the main thread, so all dialog work is posted to
     * the handler. It closes the progress dialog, fills the fields read by onPrepareDialog and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult trackInfoResult) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newTitle = "";
                    // A result identical to the DownloadResult.empty() instance counts as no data,
                    // so only the item title is shown.
                    if (trackInfoResult != null && trackInfoResult != DownloadResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (trackInfoResult.getSongTitle().length() > 0) {
                            // Example: item title "Live" and song "Tune" give "Live", a blank
                            // line, then "Tune".
                            newTitle = audioItem.title + newLine + newLine + trackInfoResult.getSongTitle();
                        } else {
                            newTitle = audioItem.title;
                        }
                        trackTitle = newTitle;

                        // A status other than 0 reads as online. The listener counts and the
                        // bitrate are joined by line separators into one block.
                        trackShoutcast = getString(trackInfoResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, trackInfoResult.currentListeners, trackInfoResult.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, trackInfoResult.peakListeners) + newLine + getString(R.string.metadata_max_listeners, trackInfoResult.maxListeners) + newLine + getString(R.string.metadata_bitrate, trackInfoResult.bitrate);
                    } else {
                        newTitle = audioItem.title;
                        trackTitle = newTitle;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections.
                    trackArtist = "";

                    trackAlbum = "";

                    trackYear = "";

                    trackDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI or for the URI stored as lastBadHtml, and true otherwise.
     */
    private boolean isNewHtml(String recentlyFetchedUrl) {
        return recentlyFetchedUrl != null && !recentlyFetchedUrl.equals(lastBadHtml);
    }

    /**
     * Builds "title (artist, album, date) uri", adding only the parts that are present, and wraps
     * it in the listening_to string. Example: title "Ep 1", artist "A", no album, a date present
     * gives "Ep 1 (A, <short date>) <uri>". With no title only the URI is used, and with neither
     * the wrapper gets an empty argument.
     */
    private String describeItem(AudioItem playItem) {
        String trackDescription = "";
        if (playItem != null) {
            if (playItem.title != null && playItem.title.length() > 0) {
                String title = playItem.title;
                String composer = playItem.artist;
                String writer = playItem.album;
                String date = playItem.date;
                final boolean hasComposer = (composer != null && composer.length() > 0);
                final boolean hasWriter = (writer != null && writer.length() > 0);
                final boolean hasDate = (date != null && date.length() > 0);
                if (hasComposer || hasWriter || hasDate) {
                    title += " (";
                    Date fileDate = null;
                    if (hasComposer) {
                        title += composer;
                        if (hasWriter) {
                            title += ", " + writer;
                        }
                        if (hasDate) {
                            // Parsed dates are formatted with DateUtils as an abbreviated date
                            // without the time.
                            fileDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasWriter) {
                        title += writer;
                        if (hasDate) {
                            fileDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        fileDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += playItem.uri;
                trackDescription = title;
            } else if (playItem.uri != null && playItem.uri.length() > 0) {
                trackDescription = playItem.uri;
            }
        }
        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    /**
     * Creates managed dialogs: 3 is the indeterminate progress shown during a lookup, and 2 is the
     * track info dialog. Cancelling dialog 3 cancels the task and removes the dialog, so it is
     * built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For 2 it fills the sections and hides the
     * heading, divider and text of each empty one. For 3 it starts the lookup chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle == null || trackTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted because the view has not been laid out when the
                            // dialog is prepared.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Live streams use Downloader on the stream URI unless isNewHtml rejects it, in which
            // case empty details are shown at once. Non-asset items use RemoteInfoTask, and
            // bundled assets use AssetInfoTask.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    final AudioItem newInfoItem = pendingItem;
                    if (isNewHtml(newInfoItem.uri)) {
                        pendingItem = newInfoItem;

                        final TrackInfoListener listener = new TrackInfoListener(Podcast688.this, newInfoItem);
                        final Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;

                        downloader.execute(newInfoItem.uri);
                    } else {
                        showTrackInfo(newInfoItem, DownloadResult.empty());
                    }
                } else {
                    final AudioItem newInfoItem = pendingItem;
                    pendingItem = newInfoItem;

                    final TrackInfoDialogCallback dialogCallback = new TrackInfoDialogCallback(Podcast688.this, newInfoItem);

                    if (!newInfoItem.isAsset()) {
                        final RemoteInfoTask infoTask = new RemoteInfoTask(dialogCallback);
                        pendingTask = infoTask;
                        infoTask.execute(newInfoItem.uri);
                    } else {
                        final AssetInfoTask infoTask = new AssetInfoTask(dialogCallback);
                        pendingTask = infoTask;

                        try {
                            String assetFileName = newInfoItem.uri;
                            String albumFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "eps" and URI "a.mp3" open "eps/a.mp3" from the
                            // assets.
                            if (albumFolder != null && !"".equals(albumFolder)) {
                                assetFileName = albumFolder + "/" + assetFileName;
                            }
                            final AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetFileName);
                            infoTask.execute(assetFileDescriptor);
                        } catch (IOException exception) {
                            // If the asset cannot be opened, the pending work is dropped and the
                            // info dialog still opens through Podcast688ShowTrackInfoTask.
                            exception.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                final Runnable runnable = new Podcast688ShowTrackInfoTask(Podcast688.this, newInfoItem);
                                handler.post(runnable);
                            }
                        }
                    }
                }
            } else if (handler != null) {
                handler.post(new Podcast688TrackInfoErrorTask(Podcast688.this));
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and writes its name under REPEAT_MODE in a
     * shared preferences file. The toast appears only for a non-empty message, and the menu paths
     * pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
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
     * While the menu item is missing, only progressActive records the request; once the item
     * exists, its action view is expanded and the flag is cleared.
     */
    private void updateRefreshProgress() {
        progressActive = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view if there is one and drops any pending progress request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback cursor are written each time the screen leaves the
        // foreground.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload. After EXPANDED the list is expanded again; after SAVED it
        // is reloaded with the 86,400,000 ms (24 h) limit.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            final PlaylistStatus status = Podcast688_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxProgressAge = 86400000L;
                loadPlaylist(maxProgressAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Publishes the current list through the manager's static slot before sending SAVE, because
     * the intent does not carry the list itself.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.action.SAVE", null, this, Podcast688_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast688_playlist.json");

        Podcast688_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending item, the dialog text, the menu flags and the status text under the keys
     * onCreate reads back. The scroll offset is saved only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View tempView = trackInfoView.findViewById(R.id.scrollview);
                if (tempView != null) {
                    trackInfoScrollY = tempView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Both buttons share one listener, which tells them apart by the which value (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Binds the playback service unless a binding exists or is pending. The cache service is
     * started as well as bound, so unbinding it in onStop does not by itself end it. An already
     * bound cache service only has its files reselected. Each receiver is registered once, and
     * onStop unregisters it and sets it back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast688_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast688.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving it, cancels reconciliation,
     * unbinds both services, unregisters the receivers and drops cached views. Unbinding runs only
     * when a bind was made, because unbinding a connection that was never bound throws
     * IllegalArgumentException.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast688_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops the cache source before the service reference is cleared below.
            adapter.setCacheStatusSource(null);
        }

        // Called while audioCacheService still holds the bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * On connect, a non-empty same playlist held by the service replaces the local list, so both
     * share one instance; otherwise the service receives the local list. Reconciliation and
     * pending autoplay then run by the same rule as updateAdapter, and the menu is refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Idle means stopped, or paused on another list, the same condition updateAdapter
                // uses before autoplay.
                final boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file names, marks the playback service active when it holds
     * this list, gives the adapter its status source and starts reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast688_cache.dat");

            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }

            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the bound flag and detaches the adapter, but keeps the service reference
            // until onStop.
            loadTask = null;

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible; while the label view is null
     * nothing changes.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                final int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, and reposts itself every 1000
     * ms while playing. A position of -1 shows "0:00", and a missing service or seek bar ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            final int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) Podcast688.this.findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) Podcast688.this.findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
}
