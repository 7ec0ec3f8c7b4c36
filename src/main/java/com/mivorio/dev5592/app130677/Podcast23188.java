/*
 * An Android activity that lists podcast episodes in a RecyclerView and drives playback,
 * downloads, sharing and ringtone setting through two bound services and several local broadcasts.
 * The playlist is either built at once from resource arrays in onCreate or loaded or expanded in
 * the background by Podcast23188_PlaylistManager. PlaylistManagerReceiver then replaces the
 * playlist field, syncs it into the AudioService, rebinds the adapter and saves it. onStart binds
 * AudioService and AudioCacheService and registers four receivers; onStop saves, cancels
 * CacheSyncTask, unbinds and unregisters them in the reverse direction. CacheSyncTask reconciles
 * cache entries with files on disk and with the player's state, then refreshes the rows.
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
 * The activity is its own view click handler for the transport buttons and its own item-click and
 * context-menu listener; setupAdapter passes this three times into PlaylistAdapter, so row taps
 * land in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Podcast23188 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    /**
     * Static switch that gates the Download and Download-and-play context entries; nothing in this
     * class changes it, so it is true for every instance.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last text shown in the track title view; it is written to the saved state and pushed back
     * into the view by onCreate after recreation.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The info* fields hold the content of the track-info dialog so it can be rebuilt after
     * recreation: showTrackInfo fills them, onSaveInstanceState and onCreate carry them across,
     * and onPrepareDialog copies them into the views.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info is being fetched; it is non-null only while a fetch is pending, and because
     * it is saved as a Parcelable, a recreated activity reopens the progress dialog and restarts
     * the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared when showTrackInfo runs.
     */
    TrackInfoTask backgroundTask;
    /**
     * Compared by isNewBadHtml against a live stream's URI; when they match, onPrepareDialog skips
     * the download and shows an empty result. It is volatile because it is read on the UI thread
     * and shared with background callbacks.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager; it
     * decides whether onStop saves to file and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present; onCreate resets
     * it to false and setupAdapter or onServiceConnected clear it after acting.
     */
    private boolean autoStartPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is kept
     * in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; its OK and cancel listeners clear it, and onCreate
     * uses it to choose a zero max-age load.
     */
    boolean showingTrackInfo;
    private View infoView;

    private Playlist playlist;
    private CacheStatusSource adapterSource;
    /**
     * Last swatch reported by onToolbarSwatchReady; a value of -1 is ignored and leaves the
     * previous one in place.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share fallback passes it
     * to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Sound type (one of the PERMISSION_SET_* constants) and list position carried across the
     * settings screen, the rationale dialog and the runtime permission callback. Both are -1 when
     * no request is in flight and every terminal path resets them to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Looked up lazily by showCurrentTime, so a layout without the view simply skips the time
     * text.
     */
    private TextView currentTimeView;
    /**
     * A single Toast instance reused by the shuffle and repeat handlers so that each new message
     * reuses it instead of creating another.
     */
    private Toast toast = null;
    private SeekBar seekBar;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * Bound flags are set in onServiceConnected; the BindRequested flags are set when bindService
     * is called, so onStart never binds twice and onStop unbinds even if the connection has not
     * been delivered yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Newest CacheSyncTask, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cached title view; playTrack and onStop set it to null so the next setStatusText looks it up
     * again.
     */
    private TextView trackTitleView;

    /**
     * Feature switches read by the context menu: when ringtone, notification or alarm is false,
     * selecting that group consumes the event and does nothing. shareEnabled adds the Share entry;
     * showShareAction decides whether the toolbar share action is shown or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Phase of the blinking time view; blinkRunnable flips it on each run.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created during construction, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to touch dialogs and views from callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed once, either by setupAdapter or by onServiceConnected, whichever
     * finds both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this one
     * and then handles any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the running service through serviceReference; the cast assumes
            // the bound service is an AudioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Three cases: an empty service gets this playlist; a service already running the same
            // playlist wins, and this activity adopts its instance so current index and state
            // match the player; a service on a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    // Adopting the service's instance means later index and mode changes here are
                    // seen directly by the player, and the adapter is pointed at it so rows show
                    // the live state.
                    playlist = service_playlist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // Playback state is now available, so cache states can be reconciled against it.
                startCacheSync();

                // The service counts as idle when stopped, or when paused on some other playlist.
                // Example: paused on this same playlist gives false, so an auto-play request is
                // dropped and the paused position is kept.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both requests are one-shot: they are cleared even when the service was busy, so
                // a later reconnect does not start playback unexpectedly.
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

            // The goto-current-track item depends on the service, so the menu is rebuilt once it
            // connects.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache files, reactivates the
     * player if it runs this playlist, gives the adapter its status source and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The same two calls are repeated in onStart when the service is already bound, so the
            // selected cache file is reasserted on every start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast23188_cache.dat");

            // Marks the player active again only when it is already playing this activity's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // With the cache service as status source the rows can show download state;
            // onServiceDisconnected and onStop set it back to null.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }

            // A sync on cache connect covers the case where the audio service connected first and
            // its sync ran without cache data.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cacheService field itself is kept until onStop; only the adapter stops reading
            // from it here.
            cacheBound = false;

            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0; requestCode keeps separate
     * calls apart. Download-and-play hands it to the cache service as the action to fire when the
     * download finishes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String listenTo, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, listenTo);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the playlist manager's action prefix and an optional title. It
     * also embeds a PendingIntent for a playlist manager load of the same JSON file the activity
     * uses.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String listenTo) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast23188_PlaylistManager.getActionPrefix());

        // The title extra is added only for a non-empty string, so receivers see it absent rather
        // than empty.
        if (listenTo != null && !listenTo.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", listenTo);
        }

        Intent load = Podcast23188_PlaylistManager.createLoadIntent(context, "Podcast23188_playlist.json");
        // Each call takes its request code from RequestCodes.next() for the nested load
        // PendingIntent.
        PendingIntent pendingLoad = PendingIntent.getService(context, RequestCodes.next(), load, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

        return intent;
    }

    /**
     * Each run toggles the time view between visible and invisible and flips timeBlinkOn; it does
     * nothing while currentTimeView is null.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the player once per second while it plays: it moves the seek bar and the time text,
     * then reschedules itself only if isPlaying() is still true, so the loop ends by itself when
     * playback stops. It also stops when the service or seekBar is null; onStop sets seekBar to
     * null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the player reports no position, and the text shows "0:00"
                // instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    showCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(pos);
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Looks the time view up on first use; if the layout has no such view the text is dropped.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A fresh task is created each call because an AsyncTask can execute only once; cacheTask
     * keeps the newest one so onStop can cancel it.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Final step of a track-info fetch, called with the downloaded result or with
     * DownloadResult.empty(). It clears the task and item first so recreation will not restart the
     * fetch, then on the UI thread swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        backgroundTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_FROM_THREAD) runs onCreateDialog and onPrepareDialog
                    // again.
                    removeDialog(DIALOG_FROM_THREAD);

                    // A null result or the DownloadResult.empty() value, compared by reference,
                    // falls to the else branch, which leaves only the title and an empty
                    // infoShoutcast so that section is hidden.
                    if (result != null && result != DownloadResult.empty()) {
                        String NEWLINE = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song: "Show" and "Song" give "Show", separator, separator,
                        // "Song".
                        if (result.getSongTitle().length() > 0) {
                            infoTitle = item.title + NEWLINE + NEWLINE + result.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // A non-zero status selects the online string. The text then gets the
                        // listener counts, peak, max and bitrate, five lines joined by the
                        // platform line separator with none after the last.
                        int resId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusText = getString(resId);
                        sb.append(statusText);
                        sb.append(NEWLINE);

                        statusText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        sb.append(statusText);
                        sb.append(NEWLINE);

                        statusText = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        sb.append(statusText);
                        sb.append(NEWLINE);

                        statusText = getString(R.string.metadata_max_listeners, result.maxListeners);
                        sb.append(statusText);
                        sb.append(NEWLINE);

                        statusText = getString(R.string.metadata_bitrate, result.bitrate);
                        sb.append(statusText);

                        infoShoutcast = sb.toString();
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden in this dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;
                    // The new dialog starts scrolled to the top; a saved offset is only restored
                    // when the activity is recreated with the dialog open.
                    infoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // only fills the views when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns OFF; PlaylistManagerReceiver uses it so every loaded or expanded playlist starts
     * with repeat off.
     */
    private static Playlist.RepeatMode RepeatModeOff() {
        final Playlist.RepeatMode RepeatMode;

        RepeatMode = Playlist.RepeatMode.OFF;
        return RepeatMode;
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores its enum name under REPEAT_MODE
     * in the private preferences file named after SoundBoardActivity, and optionally shows a
     * toast. Options-menu callers pass null text, so only the repeat indicator button shows a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    //--------------------------------------------------------------------------

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * From Android M on, the WRITE_SETTINGS grant is checked at runtime with
     * Settings.System.canWrite; earlier versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        final boolean can;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }

        return can;
    }

    /**
     * First stage of setting a sound: remembers the sound type and position, then asks the user to
     * open the system screen that grants WRITE_SETTINGS. The result comes back through
     * onActivityResult with code 50, which resumes with setSoundWithPermission; Cancel or back
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionGroup = type;
        pendingPermissionItem = index;

        String title = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the manage-write-settings page for this
                        // application id rather than the full list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionDialog(title, listener, cancelListener);
    }

    // note: this method assumes that canWriteSettings() was called and returned 'true' first
    private void setSoundWithPermission(int type, int index) {
        // Second stage: needs WRITE_EXTERNAL_STORAGE. If already granted it maps the
        // PERMISSION_SET_* type to a RingtoneManager type and calls setSound at once. Otherwise it
        // requests the permission, showing a rationale dialog first when the platform says one is
        // due; the request code is the type, so onRequestPermissionsResult can map it back.
        pendingPermissionGroup = type;
        pendingPermissionItem = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // A type other than the three constants calls nothing, but the pending pair is still
            // cleared below.
            switch (type) {
                case PERMISSION_SET_RINGTONE:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
            return;
        }

        boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (show) {
            String title = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionGroup was set to type at the top, so this request
                            // code equals the sound type just like the direct request below.
                            ActivityCompat.requestPermissions(Podcast23188.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            };

            showPermissionDialog(title, listener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and touch-outside.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order, each ending with a long toast: external storage mounted, a playlist
     * present, a valid index with a non-null item, not a live stream, and, for ringtones only, a
     * phone radio. When all pass, the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, which does the work off this activity.
     */
    private void setSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            int resId = R.string.unable_to_set_no_external_storage;
            // getSoundTypeName throws for any type other than the three RingtoneManager types; all
            // callers in this class pass one of those three.
            String typeName = getSoundTypeName(type);
            String error = getString(resId, typeName);

            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            int resId = R.string.error_no_playlist;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            int resId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            int resId = R.string.unable_to_set_live_stream;
            String typeName = getSoundTypeName(type);
            String error = getString(resId, typeName);

            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds are allowed on devices
        // without a phone radio.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            int resId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;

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
     * Defaults to true, so a missing TelephonyManager counts as having telephony; only
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------

    private static String getEventName() {
        // Lower-cases "Podcast" and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    //--------------------------------------------------------------------------

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it to the JSON file afterwards. The manager receives an empty playlist shell carrying
        // the name, MANUAL source, current shuffle mode, repeat OFF and the detail activity. The
        // reply arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
        // refresh animation started here.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23188_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast23188/podcast_playlist_102";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        // currentShuffleMode is read before the playlist is replaced, so the user's current
        // shuffle setting carries into the expanded playlist.
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast23188_Episode";
        // The shell is published to the manager before the EXPAND intent is sent.
        Podcast23188_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23188_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23188_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23188_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23188_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast23188_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // startRefreshAnimation after startService: if the menu is not built yet it only records
        // refreshInProgress, and onCreateOptionsMenu starts the spinner later.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and then acts on any pending auto-play. The first
     * call creates the PlaylistAdapter; later calls swap the playlist, and the cache source when
     * bound, into the existing adapter. The saved scroll position is then restored, and playback
     * starts if a request is pending and the service can take it.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast23188);

            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                // A null cacheService is not pushed, so the adapter keeps whatever source it had.
                if (cacheService != null) {
                    playlistAdapter.setCacheStatusSource(cacheService);
                }
            }
        }

        restoreListPosition();

        // Without both a playlist and a bound service the request stays pending and
        // onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Resume playing the requested track if the player is in some active state.
                // If the player is paused, only start playing if it is a different playlist.
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Unlike onServiceConnected, which plays when the service is stopped, this
                    // path plays when the service is active. Example: a service paused on this
                    // same playlist skips the request either way.
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played; the shared line below
                // also clears autoStartPending.
                autoPlayTrack = -1;

            } else if (autoStartPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Resume playing the first track if the player is in some active state.
                // If the player is paused, only start playing if it is a different playlist.
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    // When neither request is pending the method returns before clearing
                    // autoStartPending.
                    playTrack(0);
                }
            } else {
                return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Priority is the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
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
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls there
     * without animation.
     */
    private void restoreListPosition() {
        int position = 0;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            position = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. NO_POSITION, for example with an empty list or one row taller than the screen, is
     * stored as 0. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Starts the given track through the service. The playlist's current index is set first, so
     * the selection moves even if the call returns early for a null item or a missing service. If
     * the cache service holds a saved position, it is passed as SEEK_TO so playback resumes there.
     * If the service is not bound yet, it is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The item comes from the adapter rather than the playlist, so before setupAdapter has run
        // there is no adapter and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        start.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

        if (cacheService != null) {
            int position = cacheService.getProgress(item.uri);
            // Only non-negative progress is forwarded; 0 is sent and starts at the beginning.
            if (position >= 0) {
                start.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", position);
            }
        }

        startService(start);

        // The title view is looked up again on the next setStatusText.
        trackTitleView = null;

        // serviceBindRequested is set before bindService so a later onStart does not bind again
        // and onStop unbinds.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the title view when the layout has
     * one.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds share text: the title, then optional artist, album and date in parentheses joined by
     * ", ", then a space and the URI; an item without a title yields just its URI. The result is
     * wrapped in the listening_to string. Example: title "Ep", artist "Ann", album "Show", no
     * date, URI "u" gives "Ep (Ann, Show) u" before wrapping.
     */
    private String buildNowPlayingText(AudioItem item) {
        String appTitle = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                appTitle = itemTitle;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.date;

                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    appTitle += " (";

                    if (hasArtist) {
                        appTitle += itemArtist;

                        if (hasAlbum) {
                            appTitle += ", " + itemAlbum;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date in the device's locale.
                            Date date = DateParser.parse(itemYear);
                            appTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        appTitle += itemAlbum;

                        if (hasYear) {
                            Date date = DateParser.parse(itemYear);
                            appTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(itemYear);
                        appTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    appTitle += ")";
                }

                // This branch is only reached with a non-empty title, so the space before the URI
                // is always added here.
                if (appTitle.length() > 0) {
                    appTitle += " ";
                }
                appTitle += item.uri;

            } else if (item.uri != null && item.uri.length() > 0) {
                appTitle = item.uri;
            }
        }

        String nowPlayingText = getString(R.string.listening_to, appTitle);

        return nowPlayingText;
    }

    /**
     * True only when the service is bound and playing this same playlist; it gates audio
     * broadcasts and decides whether prev and next go to the service.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * refreshInProgress so onCreateOptionsMenu starts it once the menu is built. When the item
     * exists the flag ends up false.
     */
    private void startRefreshAnimation() {
        boolean refreshRequested = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRequested = false;
        }

        refreshInProgress = refreshRequested;
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given max age. onCreate
     * passes 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms), or 0 when the track-info dialog must
     * be restored. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.action.LOAD", null, this, Podcast23188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast23188_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent; the PLAYLIST_SAVED
     * reply is not acted on.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.action.SAVE", null, this, Podcast23188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast23188_playlist.json");
        Podcast23188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a reloaded playlist to the service without losing the player's place. When the service
     * holds a playlist that is not a match for this one but is the same as the new one, the
     * current item's index is located in the new playlist and set there. The player's playback
     * state is copied over and the service receives the new playlist. A service on an unrelated
     * playlist is left alone.
     */
    private void syncPlaylist(Playlist savedPlaylist) {
        if (audioService == null || savedPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();

            // Carry the service's current track over to the saved playlist.
            if (!servicePlaylist.matches(playlist)) {
                // A service running some other playlist keeps it; the new playlist is not handed
                // over.
                if (!servicePlaylist.isSamePlaylist(savedPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                // The service's index is reused only if it still points at the item the player
                // has. Example: index 3 now holds a different episode after a refresh, so the item
                // is searched by equality and then by URI; if neither is found the index is -1 and
                // isValidIndex rejects it.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // Find the current index in the saved playlist.
                        index = savedPlaylist.indexOf(item);
                        if (index == -1) {
                            index = savedPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (savedPlaylist.isValidIndex(index)) {
                    savedPlaylist.setCurrentIndex(index);
                }
            }

            // The playback state is copied even when the service's playlist already matches this
            // one, so saved state follows the player.
            savedPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Update the service with the new playlist.
        audioService.setPlaylist(savedPlaylist);
        // Player type 2 is the value used everywhere in this activity when handing a playlist to
        // the service.
        audioService.playerType = 2;
    }

    /**
     * Resolves the cache path for the given name through the cache service and reports whether the
     * file exists; a missing service or an empty name gives false. CacheSyncTask passes a cache
     * entry's fileName here.
     */
    private boolean hasCachedFile(String uri) {
        AudioCacheService service = cacheService;
        if (service != null && uri != null && uri.length() > 0) {
            File file = new File(service.getFilePath(uri));
            return file.exists();
        }
        return false;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and,
     * when the player is bound, with its live state. doInBackground returns whether anything
     * changed, and onPostExecute refreshes every row only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            // A local copy of the field, so a cacheService set to null by onStop does not change
            // mid-pass.
            final AudioCacheService cacheService = Podcast23188.this.cacheService;

            if (playlist != null && cacheService != null) {
                // When external storage is unavailable every pinned entry counts as missing and is
                // unpinned, and downloaded entries go back to NONE.
                boolean keepCacheFiles = StorageUtils.isExternalStorageAvailable();
                boolean resumeDownloads = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not on this playlist the empty item is the comparison
                    // value for isCurrent.
                    AudioItem item = serviceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState state;

                    int count = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel stops the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(item);

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // Check for pinned downloads gone missing and downloads to pin.
                                if (cacheItem.pinned) {
                                    // Pinned entries whose file is gone are unpinned. Unpinned
                                    // DOWNLOADED entries are pinned if their file exists and reset
                                    // to NONE if not; both count as a change.
                                    boolean hasFile = keepCacheFiles && hasCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        cacheService.setPinned(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = keepCacheFiles && hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // Check for pending downloads to restart.
                                state = cacheItem.state;
                                // QUEUED downloads are restarted only when downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        cacheService.download(playlistItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the player is no
                                    // longer on becomes STOPPED.
                                    if (!serviceHasPlaylist || !isCurrent) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Update audio playback state for the display.
                            if (serviceHasPlaylist && isCurrent) {
                                // The current track then gets the player's live state: STREAMING
                                // or PLAYING while playing, PAUSED while paused; other states
                                // leave the entry as it is. This runs after the reset above, so
                                // the current track ends with the live value.
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setState(uri, state);
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no playback state; only reconcile downloaded files.

                    int count = playlist.size();

                    // Same file checks without player state; continue skips the change flag for
                    // pinned entries whose file exists and for entries in other states.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean hasFile = keepCacheFiles && hasCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        cacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = keepCacheFiles && hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheSource = cacheService;
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled or unchanged pass leaves the list as it is.
            if (!this.isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from AudioService, only while this activity's playlist is the one
         * playing. State changes redraw every row, position changes move the seek bar and time
         * text, and errors become the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore intents if this Podcast23188 is not running the playlist.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                // notifyDataSetChanged() is used to force all the visible rows to update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, which onStop ensures; a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatMillis(position));
                }

            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nop

            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // nop

            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheService broadcasts; each recognised action returns after its handling
         * so no two branches run for one intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change can affect any row, so all rows are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
                return;
            }

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The deletion toast shows only when the deleted URI belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    int resId = R.string.downloaded_file_deleted;
                    Toast.makeText(Podcast23188.this, resId, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this activity selects in onStart and onServiceConnected
                // trigger a fresh sync and a redraw; loads for other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast23188_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors show only when the message is non-empty.
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast23188.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    //--------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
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

    //--------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED both take the manager's
         * playlist, force repeat OFF, keep the current shuffle mode, sync it into the service,
         * rebind the adapter and rebuild the menu. LOADED also saves it back to file; EXPANDED
         * does not, because the expand request already asked for a save. NOT_LOADED falls back to
         * an expand, and ERROR with ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the
                // previous playlist: true when the service has no playlist or is on the same one.
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = RepeatModeOff();
                // Also read before the replacement, so the shuffle mode in use before the reload
                // carries over.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist updatedPlaylist = Podcast23188_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync player with the updated/reloaded playlist.
                    syncPlaylist(playlist);

                    setupAdapter();

                    // Writes the loaded playlist back, including the current index that
                    // syncPlaylist may have set.
                    savePlaylistToFile();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();    // this will start a save
            } else if ("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same pre-replacement check as for a loaded playlist.
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = RepeatModeOff();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist updatedPlaylist = Podcast23188_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync player with the updated/reloaded playlist.
                    syncPlaylist(playlist);

                    setupAdapter();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner started by expandPlaylist even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nop
            } else if ("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch(status) {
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
    //--------------------------------------------------------------------------

    @Override
    public void onItemClick(int position) {
        // Opens the episode screen for a tapped row; negative positions are ignored. The playlist
        // is published to the manager first, and the launch is handed to AdLoader.showInterstitial
        // wrapped in an ActivityLaunchAction.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast23188_Episode.class);
        // CLEAR_TOP finishes any activities above an existing episode screen in the task instead
        // of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast23188_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    //--------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry is added with its action as the group id and the row position as the item
        // id; onContextItemSelected reads both back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean isCurrentTrack;
            CacheItem.CacheState cacheState;

            // Remote items that are not local files and not yet downloaded get download-oriented
            // entries: Download, Download-and-play, Cancel, Stream, plus Pause, Stop and Rewind
            // from the service's live state.
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                if (downloadsEnabled) {
                    // The state is read and assigned inside the condition; Download is offered
                    // unless the item is queued, downloading, downloaded or playing.
                    boolean canDownload = cacheService != null
                            && (cacheState = cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;

                    if (canDownload) {
                        // Offer download-and-play only if the track is not being streamed.
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            // Download-and-play is left out while the item is being streamed;
                            // plain Download is still offered.
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = cacheService != null
                        && (cacheState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // The row is the current track only when the service runs this playlist and the
                // row is its current index.
                isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    // For the current track Rewind depends on the player's position; for other
                    // tracks it depends on progress stored by the cache service.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Local or downloaded items: state comes from the playlist's playbackState rather
                // than calls to the service. Play is offered unless this row is already playing,
                // Pause while Playing or Preparing, Stop unless Stopped, and Delete when a
                // download exists.
                isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.playbackState;

                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (item != null && cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for any valid position, even when the cache service is not bound.
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * These values double as runtime permission request codes in setSoundWithPermission, which is
     * why onRequestPermissionsResult switches on them.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Request code for the system settings screen opened by requestWriteSettingsPermission.
     */
    private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids that onContextItemSelected switches on. The ringtone, notification
     * and alarm groups share the values 1 to 3 with PERMISSION_SET_* but are read from menu items,
     * not permission results.
     */
    protected static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    protected static final int MENU_GROUP_DOWNLOAD = 12;
    protected static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_GROUP_STREAM = 14;
    protected static final int MENU_GROUP_PLAY = 15;
    protected static final int MENU_GROUP_PAUSE = 16;
    protected static final int MENU_GROUP_STOP = 17;
    protected static final int MENU_GROUP_REWIND = 18;
    protected static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    protected static final int MENU_GROUP_SHARE = 4;
    protected static final int MENU_GROUP_TRACK_INFO = 6;
    protected static final int MENU_GROUP_RINGTONE = 1;
    protected static final int MENU_GROUP_NOTIFICATION = 2;
    protected static final int MENU_GROUP_ALARM = 3;

    /**
     * DIALOG_FROM_THREAD is the progress dialog shown while info loads; DIALOG_TRACK_INFO shows
     * the result.
     */
    private static final int DIALOG_FROM_THREAD = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * After the settings screen closes, the grant is checked directly with canWriteSettings rather
     * than from resultCode. With a pending request it continues with the storage permission stage;
     * without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the service and plays its current index, or 0
     * with no playlist. Pause and Stop send the matching actions. Prev and Next go to the service
     * only when it plays this playlist, and otherwise move the local index and redraw. Shuffle
     * toggles the playlist's mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     * Most branches need a bound service to do anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int itemId = view.getId();

        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast23188.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                // The analytics event is recorded only when the service is bound and the play
                // intent was sent.
                Analytics.trackEvent("Podcast", "Play", "Podcast23188");
            }

        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Podcast23188.this, audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Podcast23188.this, audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast23188.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without an active player only the highlighted row changes; nothing is played.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Podcast23188.this, audioService.getClass());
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

        } else if (itemId == R.id.indicator_shuffle) {
            // The choice follows currentShuffleMode, so with no playlist the service's mode
            // decides which message shows. Only the playlist's mode changes here, not the
            // service's.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }

                int resId = R.string.audio_shuffle_is_on;
                String text = getString(resId);
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(text);
                toast.show();

                return;
            } else {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }

                int resId = R.string.audio_shuffle_is_off;
                String text = getString(resId);
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(text);
                toast.show();

                return;
            }

        } else if (itemId == R.id.indicator_repeat) {
            // A null playlist or repeat mode counts as OFF, so the first tap always selects
            // ONE_TRACK.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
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
        // The item id is the row position stored by onCreateItemContextMenu; -1 marks an entry
        // from elsewhere, which goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int group = item.getGroupId();

        switch (group) {
            // Stores the item and shows the progress dialog; onPrepareDialog sees trackInfoItem
            // and starts the actual fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_FROM_THREAD);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the request goes as a DOWNLOAD intent that
                        // also starts the service; with one the call is made directly. AUTOPLAY
                        // false means download only.
                        if (cacheService == null) {
                            Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Download-and-play passes a PendingIntent that plays this position, to be
                        // fired by the cache service when the download is done; each use gets its
                        // own request code.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService == null) {
                                Intent play = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                play.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
                                play.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                play.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                startService(play);
                            } else {
                                cacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast23188");
                        } else {
                            // Shown only when no PendingIntent could be built, in which case no
                            // download is started.
                            int resId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                // Stream and Play share one path; playTrack lets the service decide whether to
                // stream or use the cached file.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast23188");
                break;

            case MENU_GROUP_PAUSE:
                // Pause acts only on the current track of the playlist the player is running;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;

            case MENU_GROUP_STOP:
                // Same guard as Pause: only the current track of the active playlist can be
                // stopped.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;

            case MENU_GROUP_REWIND:
                // On the current track the player seeks to 0 and the stored progress is cleared;
                // on any other track only the stored progress is cleared, which needs the cache
                // service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean rewindCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean changed = false;
                    if (rewindCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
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

            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
                            startService(delete);
                        } else {
                            // A bound service deletes directly; otherwise a DELETE intent starts
                            // it. The DELETED broadcast then shows the toast.
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_SHARE: {
                // Returning true consumes the selection even when sharing is switched off.
                if (!shareEnabled) {
                    return true;
                }

                Intent intent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        // Falls back to the app name when the built text is empty.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case MENU_GROUP_RINGTONE:
                // Disabled sound types consume the selection without doing anything.
                if (!ringtoneEnabled) {
                    return true;
                }

                // Without WRITE_SETTINGS the request is parked and onActivityResult resumes it;
                // with it the storage permission stage runs at once.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    break;
                }

                setSoundWithPermission(PERMISSION_SET_RINGTONE, position);
                break;

            case MENU_GROUP_NOTIFICATION:
                if (!notificationEnabled) {
                    return true;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    break;
                }

                setSoundWithPermission(PERMISSION_SET_NOTIFICATION, position);
                break;

            case MENU_GROUP_ALARM:
                if (!alarmEnabled) {
                    return true;
                }

                // if we can't do the setSound because we don't have WRITE_SETTINGS,
                // post a request to enable WRITE_SETTINGS and let onActivityResult() do the setSound
                if (!canWriteSettings()) {
                    // The same two-stage flow as ringtones and notifications, keyed by
                    // PERMISSION_SET_ALARM.
                    requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    break;
                }

                setSoundWithPermission(PERMISSION_SET_ALARM, position);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores track-info and refresh state after recreation, reads the
     * auto-play request on a fresh start, then either asks the playlist manager for the playlist
     * or builds it directly from resources. The banner ad and the display rotation come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23188_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean needInfoRestore = false;

        if (savedInstanceState != null) {
            // needInfoRestore becomes true when the info dialog was open or a fetch was still in
            // progress.
            needInfoRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needInfoRestore;

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needInfoRestore = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed to the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Any auto-start request is reset on every creation; only an explicit track index from the
        // intent can trigger playback.
        autoStartPending = false;

        // Only build the playlist here while the playlist manager is not loading it.
        if (!Podcast23188_PlaylistManager.isLoading(this)) {
            // An expandable playlist is requested from the manager and arrives by broadcast, with
            // a 24-hour max age (86,400,000 ms), or 0 when the info dialog must come back.
            // Otherwise the playlist is built here from the four arrays and bound at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23188_track_types, R.array.Podcast23188_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean canUseSaved = !showingTrackInfo && !needInfoRestore;
                requestPlaylistLoad(canUseSaved ? 1000L * 60 * 60 * 24 : 0L);
            } else {

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast23188/podcast_playlist_102";
                playlistExpander = playlistExpander.addTracks(this, R.array.Podcast23188_track_files, R.array.Podcast23188_track_titles, R.array.Podcast23188_track_descriptions, R.array.Podcast23188_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = currentShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast23188_Episode";
                playlist = playlistExpander.build();

                // A non-expandable playlist is bound here directly; no manager broadcast will
                // follow for it.
                setupAdapter();
            }
        } else {
            // While the manager is already loading, the playlist arrives by broadcast.
            // Expandability is recomputed only on a fresh start, since after recreation it was
            // restored from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23188_track_types, R.array.Podcast23188_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner if the manager is still in the middle of an expand.
            if (Podcast23188_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is showing, even before playback
        // starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * TRACK_INFO builds an AlertDialog around a freshly inflated infoView whose OK and cancel both
     * clear showingTrackInfo. DIALOG_FROM_THREAD is an indeterminate progress dialog; cancelling
     * it cancels the fetch and removes the dialog, but only when a fetch is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this)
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
                return dialog;
            }

            case DIALOG_FROM_THREAD: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            trackInfoItem = null;
                            // removeDialog forces onCreateDialog to run again on the next
                            // showDialog for this id.
                            removeDialog(DIALOG_FROM_THREAD);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list options menu. The share action is pinned to the toolbar or removed
     * according to showShareAction, and the refresh item is kept only when needRefreshAction is
     * set. A refresh requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

            // This is where a refresh requested by onCreate or restored from saved state is
            // finally started.
            if (refreshInProgress) {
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
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any pending info fetch and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the scroll position and re-expands the playlist; the repeat
     * items require a playlist. Stop, goto-current-track, share and preferences are always handled
     * here. Items handled here return true; the rest go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast23188");
                success = true;
                break;

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode ShuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = ShuffleModeOn;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode ShuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = ShuffleModeOff;
                }
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast23188.this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;

            case R.id.goto_current_track: {
                // The episode screen opens only when the player runs this playlist and it has a
                // current index; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean serviceIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (serviceIsActive && index != -1) {
                        Intent intent = new Intent(this, Podcast23188_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast23188_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        success = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }

            // Share text prefers the active player's now-playing text, skipped when it equals the
            // no_track string, followed by the current item's URI. Otherwise it is built from the
            // playlist's current item, and as a last resort from the app name.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Taken only when the playlist has a current index; with none, the app-name
                    // fallback below applies.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                success = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                success = true;
                break;
            }
        }

        if (success) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * DIALOG_FROM_THREAD runs each time the progress dialog is shown, including after recreation,
     * and starts the info fetch for trackInfoItem. A live stream uses Downloader on its URI,
     * unless isNewBadHtml says it matches lastBadHtml. An asset uses AssetInfoTask on a file
     * descriptor from the app's assets. Anything else uses RemoteInfoTask. DIALOG_TRACK_INFO
     * copies the info fields into the dialog's views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_FROM_THREAD:
                final AudioItem item = trackInfoItem;
                // With nothing to fetch the progress dialog is removed by a posted runnable rather
                // than from inside this prepare callback.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_FROM_THREAD);
                            }
                        });
                    }
                    return;
                }

                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener listener = new Podcast23188TrackInfoDownloadListener(this, item);

                        Downloader downloader = new Downloader(listener);
                        backgroundTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoTask.Listener listener = new Podcast23188TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        backgroundTask = assetTask;

                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset name is prefixed with the playlist folder when there is
                            // one: folder "a" and URI "b.mp3" open "a/b.mp3".
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetTask.execute(afd);

                        } catch (IOException e) {
                            e.printStackTrace();
                            backgroundTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                            return;
                        }

                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        backgroundTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
                break;

            case DIALOG_TRACK_INFO: {
                // Each optional section, artist, album, year, infoShoutcast and description, has a
                // heading, a divider line and a text view; all three are shown when the value is
                // non-empty and set GONE otherwise. A missing title uses the track_has_no_title
                // string.
                if (showingTrackInfo && infoView != null) {
                    TextView tv;

                    tv = (TextView)infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text = (infoTitle != null && infoTitle.length() > 0)
                                ? infoTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    tv = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    tv = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    tv = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    tv = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the new description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Shows goto-current-track only under the same condition its handler checks: the player runs
     * this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean currentFound = false;

            if (playlist != null && audioService != null) {
                boolean serviceIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                currentFound = serviceIsActive && index != -1;
            }

            currentTrackItem.setVisible(currentFound);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is a PERMISSION_SET_* value, so each case maps back to its RingtoneManager
     * type and uses the remembered position. The pending pair is cleared in every case, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED triggers a fresh expand and SAVED
     * triggers a reload with the 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast23188_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    requestPlaylistLoad(1000L * 60 * 60 * 24);
                }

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
     * Records that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The info dialog's scroll offset is
     * read from the live view only while the dialog is showing; otherwise the earlier infoScrollY
     * value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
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
     * Refreshes the play mode, binds AudioService and AudioCacheService unless already bound or
     * requested, and registers the four local receivers. Each receiver is registered only while
     * its field is null, matching the unregistering in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START intent is only bound, not started, so the service runs only as long as
            // something is bound or another caller started it.
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it stays started after onStop
            // unbinds from it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound: the cache file selection is reasserted on each start, as on first
            // connect.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast23188_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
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

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast23188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters all receivers, and drops cached views and the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast23188_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Unbinding happens even if the connection was only requested, which the BindRequested
            // flags track.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter stops reading cache status before the cache service is released below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // The save request runs before cacheService is set to null a few lines below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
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

        // These views are looked up again after the next start; seekBar being null also stops
        // progressRunnable and position broadcasts from touching it.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared ParentChecker for the "material"
        // parent.
        return parentChecker.isReachable(this, "material");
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
    protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
        // -1 leaves the earlier swatch in place.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void setContentView() {
        // The layout must provide recycler, contentAdLayout and the optional time_current and
        // track_title views that the rest of the class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is shown in the toolbar by onCreate.
        return getString(R.string.Podcast23188_activity_title);
    }

}
