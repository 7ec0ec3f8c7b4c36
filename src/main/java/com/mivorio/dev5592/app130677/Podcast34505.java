/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting for its tracks from a single Android activity. In onStart it binds to
 * AudioService and AudioCacheService, and in onStop it unbinds; the ServiceConnection callbacks
 * fill in the service references that the rest of the class checks for null. Play, pause, stop,
 * download and playlist commands go out as intents with action strings, and the services and
 * Podcast34505_PlaylistManager answer through local broadcasts caught by three inner receivers,
 * with a fourth receiver registered for the ringtone service. The playlist field is the shared
 * state: the connection callbacks, receivers, menus and CacheRefreshTask all read it, and several
 * of them replace it or resync it with the service's copy.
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
 * The activity is its own click, item-click and context-menu listener for the playlist rows, so
 * the adapter built in refreshAdapter gets this instance three times.
 */
public class Podcast34505 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle: the progress
     * dialog shows while track info is fetched, and the info dialog replaces it when the fetch
     * ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group that asks for the track info dialog; onContextItemSelected checks it
     * before the action switch.
     */
    private static final int MENU_SELECT = 6;

    /**
     * Context-menu group ids. Each menu entry puts its action in the group id and the track index
     * in the item id. The three ringtone ids also serve as runtime-permission request codes, so
     * onRequestPermissionsResult switches on the same values.
     */
    private static final int CONTEXT_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;

    /**
     * Download and playback group ids, numbered from 11 so they stay apart from the ringtone and
     * share ids above.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_DOWNLOADED = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed as the maximum age when loading the
     * saved playlist file.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    /**
     * File the playlist manager saves the expanded playlist to and loads it back from.
     */
    private static final String PLAYLIST_FILENAME = "Podcast34505_playlist.json";
    /**
     * Cache file asked for on connect by loadCacheFileIfNotMarked; the LOADED broadcast for it or
     * for APP_CACHE_FILENAME triggers a cache refresh.
     */
    private static final String CACHE_FILENAME = "Podcast34505_cache.dat";
    /**
     * Cache file set as the service's current file on every connect and onStart.
     */
    private static final String APP_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Keys in this activity's own preferences file; savePlaybackState writes all three and
     * restoreScrollPosition reads the list index back.
     */
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_LIST_INDEX = "listIndex";

    /**
     * Static switch for the download and download-and-play entries in the context menu of remote
     * tracks.
     */
    private static boolean downloadAndPlayEnabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAccentColor; it is then passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeIndex = -1;  // calculated in onCreate
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved across re-creation and reset to 0
     * each time a fresh info dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * Info dialog texts written by setTrackInfo and saved in the instance bundle; a null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
     * Parcelable so the fetch restarts after re-creation.
     */
    AudioItem pendingAudioItem;
    /**
     * Running fetch task; kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's uri in isNewBadHtml to decide whether to query that stream
     * again; volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;

    /**
     * Ringtone action and track waiting on a permission. -1 in both means nothing is pending;
     * every path that ends the request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // Default to stream, but check preferences in onStart.
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created in onCreate; savePlaybackState reads its first fully visible row and
     * restoreScrollPosition scrolls it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist this screen shows. It is built from resources in onCreate or replaced by the
     * playlist manager's broadcasts, and onServiceConnected may swap it for the service's instance
     * when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track list comes from the playlist manager service instead of being built from
     * resource arrays here; it turns on saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service are ready;
     * onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track to autoplay from the launch intent's AutoPlayTrack extra, -1 for none; it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh action item, null until the menu is built or when needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused for the shuffle and repeat messages, so a quick second tap replaces the
     * text instead of queuing another toast.
     */
    private Toast toast = null;
    private int indicatorActiveColor = -536870913;
    private int indicatorOtherColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service; cacheStarted also records that startService was
     * issued.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest cache reconciliation task; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource loadTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Gates for the three set-as actions in onContextItemSelected; while a flag is false its
     * action does nothing.
     */
    private boolean ringtonePending = false;
    private boolean notificationPending = false;
    private boolean alarmPending = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcast manager used to register and unregister all four receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True while the track info dialog is up; saved so the dialog comes back after re-creation,
     * and cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * shareEnabled adds the Share entry to each row's context menu; shareMenuEnabled keeps the
     * share action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Looked up lazily by setStatusText; onStop and playTrack null it so the next call finds the
     * view again.
     */
    private TextView trackTitleView;
    /**
     * Last status line shown, saved and restored through the instance bundle.
     */
    private String statusText;

    /**
     * Each run of the blink action shows the current-time view when the flag is true, hides it
     * otherwise, and then flips the flag.
     */
    private boolean titleBlinkOn = false;
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Text colour from the toolbar palette; onToolbarSwatchReady ignores -1.
     */
    private int toolbarSwatch;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; dialog changes are posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation read once in onCreate, -1 if there is no display.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists, refreshes cache
     * states and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so the activity can call it
            // directly instead of only through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Nothing to reconcile until onCreate or a manager broadcast has produced a playlist;
            // the menu is still refreshed below.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist. The
                // value 2 is the player type written before every hand-off and sent as the
                // PLAYER_TYPE extra.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Refresh the cache status of the playlist items.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Autoplay only fires when it will not interrupt anything: the service is stopped,
                // or paused on a different playlist.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    // Autoplay requests are consumed here even when playback was skipped, so a
                    // later reconnect does not replay them.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can recompute whether "go to current
            // track" is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache files, activates the player
     * if it plays this playlist, gives the adapter the cache as its status source and starts a
     * reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(APP_CACHE_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);

            // Reactivates the audio service only when it is playing this screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter can be absent if no playlist has been shown yet; the cache source is
            // then passed when refreshAdapter creates it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            // Drops the adapter's status source so rows stop querying a dead service.
            cacheBound = false;
            loadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Updates the seek bar and time label from the service and reposts itself one second later
     * while playback continues; once the service is not playing it stops rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1 and the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs when the user returns from the write-settings screen. It checks the permission itself
     * rather than resultCode, resumes the pending ringtone action if it is now granted, and
     * otherwise clears the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Got the result of requesting write settings permission.
            if (canWriteSettings()) {
                // Both must be set; a request that was cleared in the meantime is not replayed.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport and mode buttons. Commands go to the service as intents with the
     * service's own action strings, so the service does the work in onStartCommand.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }
        int viewId = clickedView.getId();
        if (viewId == R.id.play) {
            // Play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                String serviceAction = audioService.getPlayAction();
                Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34505");
            }
        } else if (viewId == R.id.pause) {
            // Pause
            if (audioService != null) {
                String serviceAction = audioService.getPauseAction();
                Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop
            if (audioService != null) {
                String serviceAction = audioService.getStopAction();
                Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the rows are redrawn to show the new
            // current item.
            if (isCurrentPlaylistPlaying()) {
                String serviceAction = audioService.getPreviousAction();
                Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as prev: service-side skip while playing this playlist, local cursor move
            // otherwise.
            if (isCurrentPlaylistPlaying()) {
                String serviceAction = audioService.getNextAction();
                Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Flips the mode reported by getPlaylistOrder. With no playlist the toast still
            // appears, but nothing changes, because only the playlist's field is written.
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                message = getString(R.string.audio_shuffle_is_off);
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (viewId == R.id.indicator_repeat) {
            // Toggle repeat mode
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
     * Builds "podcast_event" from the lower-cased type name.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Dispatches a context-menu choice: the group id picks the action and the item id is the track
     * index that onCreateItemContextMenu stored. Returns true for every group handled here and
     * passes item id -1 and unknown groups to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Remembers the item and shows the progress dialog; onPrepareDialog starts the fetch for
        // pendingAudioItem.
        if (groupId == MENU_SELECT) {
            if (playlist != null) {
                AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                if (selectedAudioItem != null) {
                    pendingAudioItem = selectedAudioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm follow one pattern: with write-settings permission
            // go straight to the storage check, otherwise send the user to the system settings
            // screen first.
            case CONTEXT_SET_AS_RINGTONE:
                if (ringtonePending) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_SET_AS_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_SET_AS_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                if (notificationPending) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_SET_AS_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_SET_AS_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_SET_AS_ALARM_SOUND:
                if (alarmPending) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_SET_AS_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_SET_AS_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_SHARE:
                // Shares describeItem's text; an empty description falls back to "listening to"
                // plus the app name.
                if (shareEnabled) {
                    // Share the selected track
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null) {
                            String trackDescription = describeItem(clickedItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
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
            // Queues a download whose completion should start playback: the PendingIntent built
            // here is what the cache service is handed to fire when the file is ready. Live
            // streams and local items are skipped because they cannot be downloaded.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                // Download and play when the download is complete.
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null && selectedAudioItem.isRemote() && !selectedAudioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones;
                        // Android matches PendingIntents by request code and intent, ignoring
                        // extras, so a reused code with flags 0 would hand back an older intent
                        // with its old track index.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, selectedAudioItem.title,
                                requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedAudioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedAudioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast34505");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null && selectedAudioItem.isRemote() && !selectedAudioItem.type.isLiveStream()) {
                        // Plain download: through an intent when the cache service is not bound,
                        // or a direct call when it is.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedAudioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedAudioItem.uri, false);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null) {
                        audioCacheService.cancelDownload(selectedAudioItem.uri);
                    }
                }
                break;
            // Streaming and playing share one path; playTrack resumes from any saved progress.
            case CONTEXT_STREAM:
            case CONTEXT_PLAY:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast34505");
                break;
            case CONTEXT_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        String serviceAction = audioService.getPauseAction();
                        Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        String serviceAction = audioService.getStopAction();
                        Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind resets a track to the start. For the service's current track it seeks to 0
            // and clears the saved progress; for any other track it only clears the saved
            // progress, so the next playTrack sends SEEK_TO 0. The rows are redrawn only if
            // something changed.
            case CONTEXT_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
            case CONTEXT_DELETE_DOWNLOADED:
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null) {
                        // Deleting works whether or not the cache service is bound: an intent when
                        // it is not, a direct call when it is.
                        if (audioCacheService == null) {
                            // Use intent to delete the file in the background.
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedAudioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedAudioItem.uri);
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
     * Sets up the list, restores dialog and refresh state from the bundle, then gets the playlist
     * either from resource arrays or by asking the playlist manager service, unless that service
     * is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34505_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; the field starts at -1.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress, so onPrepareDialog will start it
            // again when the progress dialog is restored.
            gettingTrackInfo = pendingAudioItem != null;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so rotating the screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is reset on every create; only autoPlayTrack carries an autoplay request
        // forward.
        autoPlayPending = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no new request is sent.
        if (!Podcast34505_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34505_track_types, R.array.Podcast34505_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist file, passing a maximum age of 0 instead of one day
                // when the info dialog is shown or being fetched. The list appears when
                // PLAYLIST_LOADED arrives, or the receiver expands it on PLAYLIST_NOT_LOADED.
                loadPlaylistFromFile(showingTrackInfo || gettingTrackInfo ? 0L : DAY_IN_MILLISECS);
            } else {
                // Fixed playlists are built here from the four resource arrays and shown at once,
                // with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast34505/podcast_playlist_35";
                expander = expander.addTracks(this, R.array.Podcast34505_track_files, R.array.Podcast34505_track_titles,
                        R.array.Podcast34505_track_descriptions, R.array.Podcast34505_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34505_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On re-creation these flags come from the bundle; on a fresh launch they are
            // computed, and the refresh spinner is shown while an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34505_track_types,
                        R.array.Podcast34505_track_files);
            }
            if (Podcast34505_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill; the progress dialog can be cancelled to abort the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from asking to
                                // reopen the dialog.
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the task and removes the dialog rather than dismissing
                        // it, so the next showDialog builds a fresh one; with no task running the
                        // cancel does nothing more.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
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

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
     * item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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
        // A spinner requested before the menu existed (refreshSpinning) is started now that
        // refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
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

    /**
     * Cancels any info fetch so it does not report to a destroyed activity, and drops the service
     * reference; unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. handled stays false for items not matched here, and for the
     * shuffle items, so those results come from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Opens the detail screen for the service's current track; the playlist goes
                // through the manager's static holder rather than the intent. Without a current
                // track it shows a toast instead.
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playing && index != -1) {
                        intent = new Intent(this, Podcast34505_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast34505_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll and playback state before expanding, because the refreshed
                // playlist replaces the adapter data.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34505");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text: while the service is active it is "listening to" plus the now-playing
            // text (unless that is the no-track placeholder) followed by the current item's uri,
            // for example "listening to <text> <uri>"; otherwise the playlist's current item is
            // described; an empty result falls back to the app name.
            case R.id.share:
                String shareDescription = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareDescription.length() > 0) shareDescription += " ";
                        shareDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareDescription = describeItem(playlist.getCurrentItem());
                }
                if (shareDescription.length() == 0) {
                    shareDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                // Share the current track or the paused track.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareDescription);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String serviceAction = audioService.getStopAction();
                    intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position, playback state and current track each time the screen loses
     * focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Fills a managed dialog each time it is shown. The info dialog gets the stored texts; the
     * progress dialog starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections (title aside) has a heading, divider and text; a null
                // or empty value hides all three views of that section.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so the
                            // ScrollView has laid out the new text before it scrolls.
                            final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (a != null) {
                                a.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        a.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The pending item is copied into a final local so the callbacks below keep the
                // item they started with.
                final AudioItem currentItem = pendingAudioItem;
                if (currentItem != null) {
                    // Live streams are queried by Downloader for stream metadata; if the stream's
                    // uri equals lastBadHtml, the dialog opens at once with an empty result
                    // instead.
                    if (currentItem.type.isLiveStream()) {
                        // Live streams: query the stream metadata unless the last query for this stream failed.
                        if (isNewBadHtml(currentItem.uri)) {
                            pendingAudioItem = currentItem;
                            Downloader downloader = new Downloader(new Podcast34505TrackInfoDownloadListener(this, currentItem));
                            currentTask = downloader;
                            downloader.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, DownloadResult.empty());
                        }
                        break;
                    }
                    // Recorded again so the field still names the fetch in progress after the
                    // branches below start it.
                    pendingAudioItem = currentItem;
                    TrackInfoTask.Listener trackInfoReceiver = new Podcast34505TrackInfoLoadedCallback(this, currentItem);
                    // Bundled files are read through an AssetFileDescriptor, remote ones by uri;
                    // both report to the same callback.
                    if (currentItem.isAsset()) {
                        AssetInfoTask downloader = new AssetInfoTask(trackInfoReceiver);
                        currentTask = downloader;
                        try {
                            String filename = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the file name: folder
                            // "podcasts" with uri "ep1.mp3" gives "podcasts/ep1.mp3", and a null
                            // or empty folder gives "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            downloader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog opens with only the item's title and description.
                            e.printStackTrace();
                            currentTask = null;
                            pendingAudioItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(currentItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask downloader = new RemoteInfoTask(trackInfoReceiver);
                        currentTask = downloader;
                        downloader.execute(new String[]{currentItem.uri});
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Shows "go to current track" only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrack != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                hasCurrentTrack = playing && index != -1;
            }
            goToCurrentTrack.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission result for a ringtone action. The request code is the context group id, and the
     * track comes from permissionTrackIndex stored when the request was made. Pending state is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, re-syncs with the manager on return to the screen: an EXPANDED
     * status triggers another expansion, a SAVED status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast34505_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DAY_IN_MILLISECS);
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
     * Flags a configuration change in progress; the base class supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state; every key here must match the one read back in
     * onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is up;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects to both services and registers the four receivers. Each step is guarded by its flag
     * or null check, so running it again does not bind or register twice; onStop undoes each one.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioService = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            audioService.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(audioService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound: a started service keeps running after this
        // activity unbinds, and BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Start and keep alive, then bind.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile(APP_CACHE_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers them once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves the playlist, stops cache work, unbinds both services and unregisters all receivers.
     * The steps are ordered: the adapter drops its cache source and the cache save is requested
     * while audioCacheService is still set, and only then is the reference cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Podcast34505_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Asks the cache service to save its state; it receives the current reference, which may
        // be null if the service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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
        // Dropping the cached views makes setStatusText and the progress code look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int palTextColor, int vibrantColor) {
        if (palTextColor != -1) {
            toolbarSwatch = palTextColor;
        }
    }

    /**
     * Builds a row's context menu. Each entry uses an action as its group and the track index as
     * its item id, so onContextItemSelected can recover both. Without a bound cache service only
     * Share can be added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // A track counts as local when it is not remote, is a local file or has been
                // downloaded; a null item also counts as local.
                boolean fileAvailableLocally = item == null || !item.isRemote() || item.isLocalFile()
                        || audioCacheService.isDownloaded(item.uri);
                if (fileAvailableLocally) {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    // Play state is taken from the playlist's playbackState, which
                    // syncServicePlaylist copies from the service.
                    AudioService.PlaybackState playState = playlist.playbackState;
                    // Play appears unless this row is the service's current track and is playing.
                    if (!isCurrentTrack || playState != AudioService.PlaybackState.Playing) {
                        // Not currently playing.
                        menu.add(CONTEXT_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // For the current track: Pause while playing or preparing, Stop unless
                        // stopped, Rewind once the position is past 0.
                        if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    boolean canRemoveTrack = item != null && audioCacheService.isDownloaded(item.uri);
                    if (canRemoveTrack) {
                        menu.add(CONTEXT_DELETE_DOWNLOADED, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                } else {
                    // Remote file not available locally.
                    if (downloadAndPlayEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                        // Download entries appear only when the file is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while the track
                        // streams.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancelDownload = audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancelDownload) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    // Stream appears unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    // For remote tracks the service itself decides Pause (playing) and Stop
                    // (playing or paused).
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the detail screen for a tapped row after handing the playlist to the manager's static
     * holder; the launch is passed to AdLoader.showInterstitial wrapped in an
     * ActivityLaunchAction. Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;

        Intent intent = new Intent(this, Podcast34505_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast34505_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden with an empty body, so the base class's handling does not run when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a uri equal to it gives false,
     * as does null.
     */
    private boolean isNewBadHtml(String lastBad) {
        return lastBad != null && !lastBad.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        return isCachedFilePresent(audioCacheService, fileName);
    }

    /**
     * False for a missing service or a null or empty name, without touching the disk; otherwise
     * checks that the cache's path for the name exists as a file.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text as "title (artist, album, date) uri" with missing parts left out, then
     * wraps it in the listening_to string. For example title "Intro" and artist "Band" with no
     * album or date give "Intro (Band) " plus the uri. A track with no title is described by its
     * uri alone, and a null item gives the wrapper around an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and printed with an abbreviated month
                            // and the year.
                            Date formattedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date formattedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date formattedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, formattedDate.getTime(),
                                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Performs a ringtone action once storage write permission is held. It records the action and
     * track first, because the permission dialogs and onRequestPermissionsResult need them later.
     * With permission already granted it acts at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user refused before, an explanation dialog comes first; its OK button sends
            // the real request using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast34505.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case CONTEXT_SET_AS_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_SET_AS_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Explains why, then sends the user to the system write-settings screen for this package; the
     * result comes back in onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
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
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which switches on the button id; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener
            dialogCancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(dialogCancelListener)
                .create();
        dialog.show();
    }

    /**
     * From API 23 writing system settings needs a runtime grant checked with
     * Settings.System.canWrite; earlier versions rely on the manifest and report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Permission granted in manifest.
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the text and shows it in the title view, finding the view lazily; the text is kept
     * even when the view is missing.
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
     * Ends a fetch: clears the task and pending item right away, then on the main handler swaps
     * the progress dialog for the info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem clickedItem, final DownloadResult result) {
        currentTask = null;
        pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(clickedItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the info dialog fields. A null result or the DownloadResult.empty() instance gives
     * just the title and the item's description. A real result appends the song title below the
     * item title after a blank line and puts status, listener counts and bitrate into the
     * shoutcast section, one per line.
     */
    private void setTrackInfo(AudioItem clickedItem, DownloadResult result) {
        String description;
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    (clickedItem.title + lineSeparator + lineSeparator + result.getSongTitle()) :
                    clickedItem.title;
            // A non-zero status is reported as online, 0 as offline.
            description = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = clickedItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = clickedItem.description;
    }

    /**
     * Hands a new playlist to the service while keeping what it is playing. If the service holds a
     * playlist that neither matches the current one nor is the same as the new one, the service is
     * left alone. Otherwise the service's current track is located in the new playlist, first by
     * item and then by uri, and its playback state is copied before the hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item
                    // being played; otherwise the current item is searched for, and -1 stays
                    // unset.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays a track: moves the playlist's cursor, hands the playlist to the service and sends a
     * play intent for the index. Nothing is sent without an adapter item or a bound service,
     * though the cursor still moves.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            // Start the selected track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            String serviceAction = audioService.getPlayAction();
            Intent intent = new Intent(serviceAction, null, Podcast34505.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // Resume from the saved position.
                int startPosition = audioCacheService.getProgress(audioItem.uri);
                if (startPosition >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", startPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the player connection was lost, it binds again with the play intent so
            // onServiceConnected runs once more.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Writes the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists. A list with no fully visible row reports NO_POSITION (-1), which is saved
     * as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds this same playlist; transport buttons and audio
     * broadcasts rely on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts SetRingtoneService for a track after checking, in order: external storage is mounted,
     * a playlist exists, the index is valid, the track is not a live stream, and, for ringtones
     * only, the device has a phone. Each failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        boolean sdCardMounted = isExternalStorageMounted();
        if (sdCardMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isDeviceWithPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            // External storage not available.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Podcast34505.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isDeviceWithPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                 int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type, playlist id,
     * manager prefix and optional title. It also bundles a PendingIntent, under a fresh request
     * code, that starts the manager's load of the saved playlist file, for when playback is
     * started from the download completion.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // Provide the playlist to play in case play is performed from the download completion event.
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast34505_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent loadPlaylistFileIntent = Podcast34505_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistFileIntent, 0));
        return intent;
    }

    /**
     * Asks the playlist manager to load the saved file no older than the given age; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.action.LOAD", null, this,
                Podcast34505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save the result. A
     * template playlist with name, modes and detail activity but no tracks is published through
     * the static holder first, then the resource ids go out as extras.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast34505_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast34505/podcast_playlist_35";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast34505_Episode";
        Podcast34505_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34505_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34505_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast34505_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34505_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The status is expanding
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its data after
     * that, then restores the scroll and runs any pending autoplay.
     */
    private void refreshAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast34505));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Autoplay needs the service; while it is null the requests stay set for
        // onServiceConnected. autoPlayTrack is cleared whenever it is examined, autoPlayPending
        // only when one of the two branches ran.
        if (playlist != null && audioService != null) {
            boolean playing;
            if (autoPlayTrack >= 0) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in a shared preferences file. The menu items pass a null message, so only the toolbar button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * Finds the time label lazily and leaves it untouched if the layout has none.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
     * Reconciles the cache service's record of each track with the files on disk and with what the
     * audio service plays. It returns a Boolean that onPostExecute uses to decide whether to
     * redraw; onStop cancels it and the loops stop at the next track.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Read once, so the loop keeps one reference even if onStop clears the field.
            final AudioCacheService audioCacheService = Podcast34505.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                // With the audio service known, pinning is checked, queued downloads are restarted
                // and play states are corrected.
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem =
                            playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem itemState = audioCacheService.getItem(uri);
                                // A pinned file that vanished or sits on unavailable storage is
                                // unpinned; a downloaded unpinned file is pinned if present, or
                                // reset to NONE if not.
                                if (itemState.pinned) {
                                    if (isExternalStorageAvailable && isCachedFilePresent(audioCacheService, itemState.fileName)) {
                                        // Do nothing, the item is still downloaded and pinned
                                    } else {
                                        // The pinned file no longer exists
                                        audioCacheService.setPinned(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isExternalStorageAvailable && isCachedFilePresent(audioCacheService, itemState.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        // The item's state needs to be reset
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState currentState = itemState.state;
                                // Queued downloads are restarted only where downloading is
                                // allowed, and only for remote tracks that are not live streams.
                                if (canDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState
                                        .STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
                                    // The audio service is not playing this item.
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged in any other state.
                            if (playlistIsPlaying && isCurrentTrack) {
                                CacheItem.CacheState newItemState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newItemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newItemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newItemState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // leave status unchanged
                                    continue;
                                }
                                audioCacheService.setState(uri, newItemState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinning checks run; play states are not
                    // touched.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem itemState = audioCacheService.getItem(uri);
                                if (itemState.pinned) {
                                    if (isExternalStorageAvailable && isCachedFilePresent(audioCacheService, itemState.fileName)) {
                                        continue;
                                    }
                                    // The pinned file no longer exists
                                    audioCacheService.setPinned(uri, false);
                                } else {
                                    if (itemState.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageAvailable && isCachedFilePresent(audioCacheService, itemState.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        // The item's state needs to be reset
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only if the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean cacheChanged = (Boolean) o;
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears any pending spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Publishes the current playlist through the manager's static holder, then asks the manager to
     * write it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.action.SAVE", null,
                Podcast34505.this, Podcast34505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast34505_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles replies from the playlist manager. Loaded and expanded playlists replace the field,
     * are resynced with the service and redisplayed; a missing file triggers an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasCurrentPlaylist = true;
            if ("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: false when there is no service, or when
                // it holds a different playlist; a service with no playlist leaves it true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read while the old playlist is still in the field, because
                // getPlaylistOrder consults it; repeat restarts at OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast34505_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast34505_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            // A SAVED broadcast falls through with no action; only ERROR broadcasts are examined,
            // and only an ERROR_EXPANDING status stops the spinner.
            if (!"com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev5592.app130677.Podcast34505.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Handles cache service broadcasts: redraws on status changes, shows a toast when one of this
     * playlist's files is deleted, reruns reconciliation when one of this screen's cache files
     * finishes loading, and shows error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null) {
                    playlist.indexOfUri(path);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null) {
                    int track = playlist.indexOfUri(path);
                    if (track != -1) {
                        Toast.makeText(Podcast34505.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this screen selects trigger a new reconciliation pass
                // and a redraw.
                if (filename != null && (filename.equals(APP_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast34505.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts, but only while the service plays this screen's playlist;
     * broadcasts about any other playlist are dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // A state change redraws every row, so play and pause indicators follow the service.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) setStatusText(errorMessage);
            }
        }
    }
}
