/*
 * Runs a radio track list screen. It binds to AudioService for playback and shows the playlist in
 * a RecyclerView. Play, pause, stop, previous, next, shuffle and repeat controls become service
 * intents or direct calls, and the service's local broadcasts drive the title, time text, blinking
 * and play/pause buttons. The playlist is either built directly from resource arrays or, when
 * expandable, obtained from Radio1042_PlaylistManager through LOAD, EXPAND and SAVE intents whose
 * results arrive in PlaylistManagerReceiver. Long-press menu items open a track-info dialog filled
 * by background tasks, set ringtones behind a write-settings then storage permission chain, share
 * text, and drive cache downloads. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service-dependent code null-checks audioService throughout.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that serves as its own listener for the playback buttons and for the row click and
 * context-menu callbacks. refreshTrackList passes this instance three times to the PlaylistAdapter
 * constructor, so row taps reach onItemClick and row menus reach onCreateItemContextMenu. Which
 * playlist drives the list is held in the playlist field, which may differ from the one the
 * service is playing.
 */
public class Radio1042 extends MivorioActivity implements View.OnClickListener,
																								PlaylistListener.ItemClickListener,
																								PlaylistListener.ContextMenuListener,
																								PlaylistAdapter.AdapterClickListener,
																								PlaylistAdapter.AdapterContextListener {

    static private boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * delegates to it with the key string passed there.
     */
    static private MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // Toolbar color reported by the swatch
    private int toolbarColor;

    // Status text that may be display while the activity is stopped
    // (so that it can be restored when the activity restarts)
    private String statusText;

    // Player service for our use
    private AudioService audioService;

    // Receiver for playback broadcasts from the AudioService
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set true by cacheServiceConnection when the cache service connects and false when it
     * disconnects. audioCacheService keeps its last value after a disconnect, so code that uses
     * the cache service checks that reference for null rather than this flag.
     */
    private boolean cacheBound;

    // Asset cache service
    private AudioCacheService audioCacheService;

    // The set ringtone broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Task to synchronize player state with cache service
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog is showing, and onPrepareDialog reapplies it, so the description keeps its
     * scroll place across recreation. showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the info dialog. setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * setTrackInfo writes empty strings into artist, album and year, so after a fresh fetch those
     * three sections are hidden; only values restored from a saved bundle can show them.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    // Audio item for which metadata is being loaded
    AudioItem pendingAudioItem;

    // Task used to load track metadata
    TrackInfoTask pendingTask;

    // Previous HTML loaded for metadata
    volatile String lastBadHtml;

    // Whether our playlist is loaded and expanded by the playlist manager
    private boolean playlistExpandable;

    // Whether to start playback when our playlist loads
    private boolean autoPlayPending;

    /**
     * Set true when the framework asks for a non-configuration instance, which happens on a
     * configuration change, and reset to false in onPause.
     */
    private boolean isRetainingInstance;
    /**
     * Created in onCreate together with layoutManager. playTrackAt and the receivers read the
     * adapter from it, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only while refreshNeeded is true; otherwise it is null. While it
     * is null, showRefreshAction only records the request in refreshAnimating, and
     * onCreateOptionsMenu starts the progress once the item exists.
     */
    private MenuItem refreshMenuItem;

    // Whether the refresh progress should start once the menu item exists
    private boolean refreshAnimating;

    // Whether the refresh action is shown
    private boolean refreshNeeded;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Playlist we are currently using for updating the UI
    // (may differ from the AudioService playlist)
    private Playlist playlist;

    private CacheStatusSource serviceAdapter;

    // UI element used to display length and progress of current track
    private SeekBar seekBar;

    // UI element used to show current time of current track
    private TextView timeCurrentView;

    // UI element used to show status information,
    // including title of current track
    private TextView trackTitleView;

    // Playback buttons
    private ImageButton playButton;
    /**
     * Play and pause are shown alternately by updatePlayButtons. All three buttons are looked up
     * lazily, so a layout without one of them leaves the field null and the click wiring is
     * skipped.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Theme used to look up the app name
    int defaultTheme = -1;

    // Ringtone operation and track position pending while permission is requested
    private int mPermissionRequestCode = -1;
    /**
     * Both values are -1 when no ringtone operation is waiting. They survive the trip out to the
     * system write-settings screen and the permission prompt, and every exit path (grant, deny,
     * cancel or completion) puts them back to -1.
     */
    private int pendingPermissionItem = -1;

    // Player type from the podcast preferences
    private PlayerType streamMode = PlayerType.STREAM;

    // Toast instance to use when showing periodic messages
    private Toast toast = null;

    // Color applied to the playback controls
    private int activeColor = 0xDFFFFFFF;

    // Color derived from the toolbar theme and the active color
    private int accentColor = 0xDFFFFFFF;

    // Service connection flags
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStop unbinds when either this or serviceBound
     * is set, because a bind that has not connected yet still has to be released with
     * unbindService. It also stops onStart from binding a second time before the first connection
     * arrives.
     */
    private boolean bindPending = false;

    // Track menu options
    private boolean ringtoneAllowed = false;
    /**
     * Each flag controls both whether onCreateItemContextMenu adds the matching entry and whether
     * onContextItemSelected acts on it, so a menu item can be disabled by clearing one flag.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    // Flag to keep track of whether we're showing
    // or hiding the playstate text
    private boolean blinkVisible = false;

    // Handler used to schedule delayed runnables
    private final Handler handler = new Handler();

    // Used for screen rotation
    private int displayRotation = -1;

    // Index of track to start playing once the playlist
    // and the service are ready
    private int autoPlayTrack = -1;

    // Service connection for our AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs when the AudioService binding completes. It takes the service instance, refreshes
        // the controls, reconciles the service's playlist with this activity's playlist, and then
        // carries out any autoplay requested by the launch intent. When the playlist arrives later
        // than the service, refreshTrackList performs the same autoplay check.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the instance comes from its serviceReference,
            // and the checks below guard against that lookup yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Called right away so an already running track shows its title, time and pause button
            // without waiting for the next broadcast.
            updatePlaybackUi();
            // When the service is paused on this playlist, the time text should stop blinking, so
            // the blinker is stopped here instead of waiting for a Paused broadcast that may
            // already have been sent.
            if ((audioService != null) && (isPlaylistPlaying())) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            // Reconciles the two playlists. If the service has none or an empty one, it receives
            // ours without starting playback. If both describe the same playlist, this activity
            // adopts the service's instance so that the current index and state are one shared
            // object, and the adapter is pointed at it as well.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is set on the service and sent in every intent
                    // this activity builds, so all paths identify themselves the same way.
                    audioService.playerType = 3;
                    audioService.setActive(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setActive(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The service counts as idle when stopped, or when paused on some other playlist.
                // For example, a service paused on this same playlist is not idle, so autoplay
                // will not restart it from another track.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index from the launch intent takes precedence over the generic
                // start-at-0 request. Both flags are cleared whether or not playback was started,
                // so autoplay is tried at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference, so later calls may still
        // reach the old instance until the next connection replaces it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Service connection for our AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Stores the cache service and gives it its two file names: one it uses as the current
        // cache file and one it loads when not already marked. The meaning of the marking is
        // decided inside AudioCacheService.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Radio1042_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceAdapter is dropped together with the connection.
            cacheBound = false;
            serviceAdapter = null;
        }
    };

    // Blink timer
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick flips the time text between visible and invisible, which produces the blink.
        // The tick rate is set by BlinkTimer. Nothing happens until the time view has been looked
        // up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                // Flipped after use, so the next tick applies the opposite visibility.
                blinkVisible = (!blinkVisible);
            }
        }
    });

    // Progress update runnable
    private Runnable progressRunnable = new Runnable() {

        // Self-rescheduling progress loop. Each run reads the service position, writes the time
        // text and, when a seek bar exists, the bar. It posts itself again one second later only
        // while the service reports playing, so the loop ends by itself on pause or stop. A
        // position of -1 is treated as unknown and shown as 0:00.
        @Override
        public final void run() {
            String timeText = null;
            // Keeps the seek bar and time text updated while playing
            if (audioService != null) {
                // onStop nulls seekBar, so after a restart the loop uses the time view as its
                // posting target instead.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatMillis(position);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the view ties the callback to the view's handler. The
                        // 1000 ms delay gives one update per second, for example 61000 ms shown as
                        // the formatted equivalent of one minute one second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        timeText = TimeFormatter.formatMillis(position);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Build the listening to/playing track info string
    private String getListeningText(AudioItem item) {
        // Builds the sharing text. A titled item becomes "title (details)", where details are the
        // non-empty artist, album and date joined by ", ". For example, title "Song", artist "A"
        // and album "B" give "Song (A, B)". Remote items also get their URI after a space. Without
        // a title, the URI alone is used. The result is passed as the argument of the listening_to
        // format string, so a null item still yields that string with an empty argument.
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // Parentheses are added only when at least one detail exists; a bare title is used
                // as is.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        // Album is appended after the artist with a comma. With an artist but no
                        // album, the date follows the artist directly.
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasDate) {
                            details = details + ", " + date;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + date;
                        }
                    } else if (hasDate) {
                        details = details + date;
                    }
                    title = details + ")";
                }
                // Remote items get their URI appended so the shared text carries the stream or
                // file address. Local items share only the title text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    description = title + item.uri;
                } else {
                    description = title;
                }
            } else {
                // The URI fallback keeps description empty when the URI is also null or empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    // Helper functions used to see whether download
    // and file save operations are permitted
    private void requestStoragePermission(int requestCode, int position) {
        // `requestCode` is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles
        // as the permission request code. `position` is the track position. Both are stored so
        // onRequestPermissionsResult can resume the operation.
        mPermissionRequestCode = requestCode;
        // The position is stored next to the operation code so the result callbacks
        // (onRequestPermissionsResult, onActivityResult) know which track to act on.
        pendingPermissionItem = position;
        // Check whether this app has write external storage permission or not.
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If do not grant write external storage permission.
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Request user to grant write external storage permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown only when the system says the user previously
                // declined. OK then requests the permission with the stored code, and any other
                // button or a cancel clears the pending operation so it cannot resume later.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio1042.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, mPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestCode = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                mPermissionRequestCode = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly. The answer arrives in
                // onRequestPermissionsResult under the same code 1, 2 or 3, which maps back to the
                // ringtone type there.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted: run the stored operation now. The switch reads the
            // fields just set from the parameters, so codes other than 1 to 3 do nothing.
            switch (mPermissionRequestCode) {
                case 1 : setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);     break;
                case 2 : setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3 : setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);        break;
            }
            // Cleared after running so a later onActivityResult cannot replay the same operation.
            mPermissionRequestCode = -1;
            pendingPermissionItem = -1;
        }
    }

    // Asks the user to allow writing system settings
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // First step of the ringtone flow when the app may not modify system settings. The code
        // and position are kept while the user visits the system settings screen.
        mPermissionRequestCode = requestCode;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow this package to modify
                        // settings. Request code 50 makes onActivityResult recheck the permission
                        // and continue into requestStoragePermission with the stored code and
                        // track.
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mPermissionRequestCode = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        mPermissionRequestCode = -1;
                        pendingPermissionItem = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPermissionRequestCode = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Helper to show confirmation dialog (used
    // to ask user for permissions)
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and it tells them apart by the which argument.
        // Dismissing with Back or an outside tap does not reach that listener; it goes to
        // cancelListener, which callers use to clear pending state.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Helper to set current control color
    private void applyToolbarColor(int color) {
        // -1 asks for the colour from the toolbar theme. If the theme attribute does not resolve,
        // activeColor keeps its previous value, initially 0xDFFFFFFF. Because -1 is also the int
        // value of opaque white, that colour cannot be passed explicitly and is always treated as
        // the theme request.
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, attr));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // The accent starts equal to the active colour and is replaced by the theme's secondary
        // colour derived from it whenever the toolbar theme attribute resolves.
        accentColor = activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attr), activeColor);
        }
        // Update controls with new active color
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set status text and remember it for restoring
    private void setTrackTitle(String text) {
        // Remembered so onSaveInstanceState can persist it, and so the Stopped and now-playing
        // handlers can compare the current title with the no_track string.
        statusText = text;
        // onStop and playTrackAt set trackTitleView to null, which forces a fresh lookup here and
        // also signals updatePlaybackUi to rewrite the title.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily like the title view, since the controls are inflated from a ViewStub in
        // onCreate.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Set ringtone to named item
    private void setRingtone(int position, int ringtoneType) {
        // `position` is a track index and `ringtoneType` a RingtoneManager type. Checks run in
        // order: mounted storage, a playlist, a valid index, not live, and telephony (ringtone
        // only). Each failure shows one toast and returns.
        if (!isExternalStorageMounted()) {
            // Checks run in a fixed order and each failure shows one long toast and stops. For
            // example, a live stream on a device without storage reports only the storage problem.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // An out-of-range position leaves audioItem null, which falls through to the
        // could-not-get-item toast.
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // A ringtone needs a device with telephony
            if (!isGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The work is handed to SetRingtoneService with the item, the playlist folder and the
            // type. Its completion broadcasts are what SetRingtoneReceiver is registered for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-visible label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types; setRingtone only
     * receives those from its callers.
     */
    private String getRingtoneTypeName(int requestCode) {
        int resId;
        switch (requestCode) {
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
                throw new IllegalArgumentException("Invalid type: " + requestCode);
        }
        return getString(resId);
    }

    // Whether the given HTML differs from the last bad one
    private boolean isNewHtml(String html) {
        // True for any non-null string unequal to lastBadHtml, including when lastBadHtml is null.
        // onPrepareDialog calls it with a live stream's URI to decide between downloading stream
        // metadata and showing the info without it.
        return html != null && !html.equals(lastBadHtml);
    }

    // Whether the cached file of the given name exists
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service maps the name to a path and the file's existence on disk decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Show the track info dialog for the given item
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        // The pending task and item are cleared first, so the progress dialog's cancel handler and
        // onSaveInstanceState no longer treat the fetch as running.
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler created with the activity, so it runs on
            // that thread after the caller returns.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Managed dialog 3 is the progress dialog. It is removed rather than dismissed
                    // so the next showDialog(3) builds a fresh one with a new cancel handler.
                    // Dialog 2 is then shown, and onPrepareDialog fills it from the fields set by
                    // setTrackInfo.
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Fill the track info fields from the item and the stream metadata
    private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcastText;
        // Metadata is used only when the result is non-null and is not the value returned by
        // DownloadResult.empty(), compared with !=. With metadata, the title gains the stream's
        // song title after a blank line when that song title is non-empty.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + result.getSongTitle() : audioItem.title;
            // The stream block is one line each for online or offline status (status non-zero
            // means online), current and unique listeners, peak, maximum and bitrate, joined by
            // the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Take over the position and state of the service playlist into a newly loaded one
    private void applyCurrent(Playlist newPlaylist) {
        // Moves the service's position and state onto a newly loaded playlist and then hands it to
        // the service. Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The index is carried over only when the service's playlist differs from our
                // current one but describes the same playlist as the new one. If the service holds
                // an unrelated playlist, the method returns early and leaves the service
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the current item is searched in
                    // the new playlist, first by identity and then by URI; -1 results when there
                    // is no current item or no match.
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
                    // Only a valid index is applied, so a track missing from the reloaded list
                    // leaves the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, even when the
                // index logic above was skipped because the playlists already matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Item click listeners
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for no position, are ignored. Any other position starts
        // that track through playTrackAt and records a play event.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio1042");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id of every entry is the track index and the group id selects the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
        // decodes. An invalid index adds nothing at all.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists; a null item gets a generic
                // header instead.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // Mirrors the telephony check in setRingtone, so the ringtone entry is hidden on
                // devices without a phone radio.
                if (isGsmPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Return action name for analytics tracking
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio1042_activity_title);
    }

    // Return class name for analytics tracking
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Return whether we handle setting our own window color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Return full list of possible parent class names
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Return indication of whether this is a detail activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Return indication of whether we believe our parent is reachable
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and a fixed key.
        return navigationHelper.isReachable(this, "material");
    }

    // Return indication of whether toolbar is enabled
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // not used; the permission is checked again directly. If it is now allowed and an
        // operation is waiting, the flow continues to the storage step; otherwise the pending
        // operation is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((mPermissionRequestCode != -1) && (pendingPermissionItem != -1)) {
                    requestStoragePermission(mPermissionRequestCode, pendingPermissionItem);
                }
            } else {
                mPermissionRequestCode = -1;
                pendingPermissionItem = -1;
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
            int viewId = view.getId();
            // Play hands our playlist to the service and sends its play action with our current
            // index, or 0 when there is no playlist, then records the play and returns. Nothing
            // happens while the service is not bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio1042");
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents to the bound service's class, so the
                    // service handles them through its start command.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds our playlist, the service changes track itself. Otherwise
                // only our local current index moves and the rows are redrawn, with no playback
                // started. isPlaylistPlaying being true guarantees audioService is non-null here.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between exactly two modes based on the effective mode from
                // getPlaylistMode, and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode is
                // treated as OFF, so the first tap then selects ONE_TRACK.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set when the menu was built. -1 means no position
        // and is passed to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int selectedItemPosition = itemId;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // Only stores the item and shows progress dialog 3; the actual fetch starts in
                // onPrepareDialog for that dialog.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 share one flow: with write-settings permission go straight to the
                // storage permission step, otherwise ask for write-settings first. The same group
                // number is the request code on both paths, so onActivityResult and
                // onRequestPermissionsResult can map it back to a ringtone type.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, selectedItemPosition);
                        } else {
                            requestWriteSettingsPermission(1, selectedItemPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selectedItemPosition);
                        } else {
                            requestWriteSettingsPermission(2, selectedItemPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selectedItemPosition);
                        } else {
                            requestWriteSettingsPermission(3, selectedItemPosition);
                        }
                    }
                    break;
                // Shares the item's listening text as plain text. The app-name fallback applies
                // when the formatted text is empty, and a missing playlist or item shows a toast
                // instead of sharing.
                case 4:
                    Intent sendIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItemPosition);
                            if (audioItem != null) {
                                String listeningToText;
                                listeningToText = getListeningText(audioItem);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTheme));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Download, then play when done. Applies only to remote items that are not live
                // streams. The play intent carries the track index, player type, playlist id, the
                // manager prefix, the title when present, and a nested PendingIntent that loads
                // the saved playlist file, so playback can be started after the download
                // completes.
                case 11:
                    // Download and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", selectedItemPosition);
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Radio1042_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio1042_PlaylistManager.createLoadIntent(this, "Radio1042_playlist.json");
                            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The cache service receives the PendingIntent to fire after
                            // downloading. When the cache service is not bound, the same request
                            // goes through a DOWNLOAD intent with the autoplay extras instead.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio1042");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, for the same item kinds as group 11, either directly through the
                // bound cache service or through a DOWNLOAD intent with autoplay set to false.
                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                // Cancelling requires a bound cache service; without one the selection is silently
                // ignored.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(selectedItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio1042");
                    break;
                // Pause and stop act only when the service holds our playlist and the selected row
                // is its current track, so a menu on another row cannot pause the playing one.
                case 16:
                    if ((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(selectedItemPosition)))) {
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(selectedItemPosition)))) {
                        audioService.playerType = 3;
                        audioService.setActive(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart from the start. On the current track of the service's playlist it seeks
                // to 0 and also resets the saved progress when the cache is bound. On any other
                // row it only resets the saved progress, which needs the cache service. The rows
                // are redrawn only if one of these happened.
                case 18:
                    // Restart from the beginning
                    if ((playlist != null) && (audioService != null)) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(selectedItemPosition))) {
                            audioService.playerType = 3;
                            audioService.setActive(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the item, directly when the cache service is bound,
                // otherwise through a DELETE intent.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports the selection as consumed, even when its guards made it do
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; the view lookups below depend on the layout already being
        // set.
        super.onCreate(savedInstanceState);

        // Used to send local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio1042_activity_title);

        // Inflate the music controls (play, pause, etc)
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the playback controls from radio_controls into the stub's place. If inflation
        // yields nothing, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup custom list view row
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Layout manager to position the items
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the field as unset; the value fetched here is later passed to getAppName for
        // the share fallback text.
        if (defaultTheme == -1) {
            defaultTheme = AppUtils.getAccentColor(this);
        }

        // Check the restored instance state
        boolean showingInfo = false;
        // Restoring state: the info dialog counts as in progress if it was showing or a metadata
        // fetch was pending. The framework re-shows managed dialogs after recreation, so a
        // restored pendingAudioItem lets onPrepareDialog for dialog 3 restart the fetch.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is pushed straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if we are flagged to start playing
        boolean pendingLoad = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, not after recreation. A launch from a
        // notification sets pendingLoad, which turns off the start-at-0 autoplay; for example, a
        // first launch without extras gives autoPlayTrack -1 and autoPlayPending true.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            pendingLoad = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && (!pendingLoad));

        // Check to see if there is a load or expansion going on
        if (!Radio1042_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio1042_track_types, R.array.Radio1042_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 3600 * 1000 = 86400000 ms, one day. It is computed in int arithmetic, which
                // fits well below 2^31, and then widened to long.
                long maxAge = 1 * 24 * 3600 * 1000;  // 86400000;
                // Always reload while track info is shown or pending
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio1042/radio_playlist_87";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks
                        (this, R.array.Radio1042_track_files,
                                R.array.Radio1042_track_titles,
                                R.array.Radio1042_track_descriptions,
                                R.array.Radio1042_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // Creates the adapter and runs the autoplay check; with the service not yet bound,
                // autoplay waits for onServiceConnected.
                refreshTrackList();
            }
        } else {
            // The manager is busy with an earlier request. The expandable and refresh flags are
            // computed only on a fresh start; after recreation they came from the bundle. During
            // an expansion the refresh progress is requested, which is deferred until the menu
            // exists.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio1042_track_types, R.array.Radio1042_track_files);
            }

            if (Radio1042_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add our content ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Read the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set control and accent color from the toolbar theme
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is built once here and then reused, with onPrepareDialog run
        // before every showing. Id 3 is the indeterminate fetch progress dialog; cancelling it
        // cancels the running task and removes the dialog so the next request builds a new one.
        switch (id) {
            case 3:
                ProgressDialog gettingInfo = new ProgressDialog(this);
                gettingInfo.setMessage(getString(R.string.getting_track_info));
                gettingInfo.setIndeterminate(true);
                gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfo;
            // Id 2 is the info dialog. Its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. OK
            // and cancel both clear showingTrackInfo.
            case 2:
                LayoutInflater infoInflater = LayoutInflater.from(this);
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar. When sharing is switched off, it is removed
        // from the menu entirely.
        if (showShareAction) {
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
        // The refresh item is kept only when a refreshable playlist exists. If a progress start
        // was requested before the menu existed, it is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    // Reload the content ad
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished metadata task so its callback does not try to show a dialog on a
        // destroyed activity, drops the service reference and stops the blinker.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved first so restoreListPosition can return to it after
                // the expanded playlist replaces the adapter's data.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio1042");
                consumed = true;
                break;
            // The shuffle items call setShuffleMode without a toast and leave consumed false, so
            // the selection also reaches the superclass.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleModeOn, null);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleModeOff, null);
                break;
            // Repeat items act only when a playlist exists; otherwise the selection passes to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // While the service is active, the share text comes from whatever it is playing,
                // even another playlist. The title is skipped when empty or equal to no_track, and
                // a remote item's URI is appended. Without an active service, the text comes from
                // our playlist's current item, and an empty result falls back to the app name.
                String listeningToText = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningToText.length() > 0) {
                                listeningToText = listeningToText + " ";
                            }
                            listeningToText = listeningToText + currentItem.uri;
                        }
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    listeningToText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast without moving the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index on every pause, so
        // restoreListPosition reads the latest values.
        saveListPosition();
        isRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2: fills the info dialog from the trackInfo fields. The title falls back to
        // track_has_no_title. The five optional sections follow one pattern: heading, divider and
        // text become visible when the value is non-empty and are hidden with GONE otherwise.
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the new text has been laid out; scrolling earlier would be clamped
                            // to the old content height. It is applied only when a description is
                            // shown.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Id 3: starts the fetch for the pending item. Live streams download their metadata
            // when the URI differs from lastBadHtml, or show the info without metadata otherwise.
            // Asset items read their file descriptor, prefixed with the playlist folder when one
            // is set. Other items use RemoteInfoTask. pendingTask holds the task so cancel and
            // onDestroy can stop it.
            case 3:
                if (pendingAudioItem != null) {
                    AudioItem myAudioItem = pendingAudioItem;
                    if (myAudioItem.type.isLiveStream()) {
                        if (isNewHtml(myAudioItem.uri)) {
                            pendingAudioItem = myAudioItem;
                            Radio1042TrackInfoDownloadListener listener = new Radio1042TrackInfoDownloadListener(this, myAudioItem);
                            Downloader downloader = new Downloader(listener);
                            pendingTask = downloader;
                            downloader.execute(myAudioItem.uri);
                        } else {
                            showTrackInfo(myAudioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingAudioItem = myAudioItem;
                        Radio1042TrackInfoLoadedCallback callback = new Radio1042TrackInfoLoadedCallback(this, myAudioItem);
                        if (myAudioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String url = myAudioItem.uri;
                                String fileRoot = playlist != null ? playlist.folder : null;
                                if (fileRoot == null || "".equals(fileRoot)) {
                                    task.execute(this.getAssets().openFd(url));
                                } else {
                                    task.execute(this.getAssets().openFd(fileRoot + "/" + url));
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Radio1042ShowTrackInfoRunnable(this, myAudioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(myAudioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted instead of starting any
                    // task.
                    if (handler != null) {
                        handler.post(new Radio1042TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the context-menu groups used as request codes. Setting the tone
        // requires a non-empty result whose first entry is granted; an empty array, as from an
        // interrupted request, does nothing. The pending operation is cleared afterwards in every
        // case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        mPermissionRequestCode = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, according to the manager's stored
        // status: EXPANDED asks for a new expansion, SAVED reloads the saved file if it is under a
        // day old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Radio1042_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 1 * 24 * 3600 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    // Ask the playlist manager to load the saved playlist if it is not older than maxAge
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file if it is younger than maxAge. The
        // answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.action.LOAD", null, this, Radio1042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1042_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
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
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate exactly, including LastBad7Html. The pending
        // item is written only when non-null, so onCreate reads null otherwise.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds once per start. The START action with player type 3 asks for a service instance in
        // that mode, and BIND_AUTO_CREATE creates the service if it is not running.
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // All three receivers are registered through LocalBroadcastManager, so only in-process
        // local broadcasts reach them. A null field means not registered; onStop unregisters and
        // nulls them, so each start registers them afresh.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Uses the current audioService reference; on a first start it is null and the call does
        // nothing until onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist on stop unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && !Radio1042_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the connection is still pending, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        // Dropping these views makes the next title update and updatePlaybackUi look them up
        // again. With seekBar null, progressRunnable switches to the time-view-only branch.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorRGB, int actionColorRGB) {
        // -1 means the swatch produced no toolbar colour, and the controls background is left
        // unchanged. The action colour is passed through even when it is -1, which
        // applyToolbarColor treats as a request for the theme colour.
        if (toolbarColorRGB != -1) {
            toolbarColor = toolbarColorRGB;
            LinearLayout layout = (LinearLayout)(findViewById(R.id.music_controls));
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
// Set controls to new color
        applyToolbarColor(actionColorRGB);
    }

    /**
     * Left empty, so nothing extra runs when the user navigates away.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Set our content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Event name for this activity type
    private static String getEventName() {
        // Lower-cases the type name and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays and save it
        // afterwards. An empty playlist with the same name, source and modes as the resource-built
        // one is handed over through the manager's static setter first. The refresh progress runs
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio1042_PlaylistManager.class);
        // Create our playlist expander instance
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio1042/radio_playlist_87";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = this.getClass().getName();
        Radio1042_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Radio1042_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio1042_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio1042_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio1042_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1042_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Refresh the track list
    private void refreshTrackList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, so scroll state
        // and view holders are kept across reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio1042);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Same autoplay rule as onServiceConnected: play only when the service is stopped, or
        // paused on another playlist. Without a bound service, or with no autoplay requested, the
        // flags are left for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean nothingPlaying = (audioService.isStopped() || (audioService.isPaused() && !playlistMatches));
                if (nothingPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean nothingPlaying = (audioService.isStopped() || (audioService.isPaused() && !playlistMatches));
                if (nothingPlaying) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Start playing the named track
    private void playTrackAt(int index) {
        // Update current index on playlist
        if (playlist != null) {
            // The index is set on our playlist before playback so that the service, which receives
            // this same playlist object, starts from it.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the list must be set up by refreshTrackList before a
        // track can be played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        // Start playback if the audioItem instance was retrieved
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // After a disconnect audioService can still be non-null while serviceBound is false,
            // so the service is bound again with the same intent; otherwise the UI is refreshed at
            // once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Read activity preferences
    private SharedPreferences getPrefs() {
        // A named preferences file used for the shuffle and repeat modes, unlike getPreferences,
        // which stores the list position in this activity's own file.
        return getSharedPreferences("com.mivorio.dev5592.app130677.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get current shuffle mode, used to initialize the playlist when it loads
    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence is our playlist's mode, then the service's mode, then SEQUENTIAL. The local
        // starts as null, so the lookup below always runs.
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

    // Get our saved list position
    private void restoreListPosition() {
        // Scrolls to the saved first row, defaulting to 0, and is called whenever the adapter gets
        // its playlist.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save the list position
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example a single row taller than the
            // list, so 0 is stored instead. The playback state name and current index are stored
            // only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    // Whether the audio service is using our playlist
    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist as ours, even if it is paused or
        // stopped. Playback control and broadcast handling use this to decide whether the service
        // state belongs to this screen.
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist audioServiceCurrentPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioServiceCurrentPlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    // Convenience method; returns indication of whether we can write system settings
    // (required for setting ringtones)
    private boolean canWriteSettings() {
        // Below API level M this returns true without checking. From M on, the system's per-app
        // write-settings grant decides.
        boolean result = true;
        // Check for write settings permission on Marshmallow or higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Whether the device has a phone radio
    private boolean isGsmPhone() {
        // True for any phone type other than NONE, and also when no TelephonyManager is available.
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    // Used to check if the external storage is mounted.
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Start the progress of the refresh menu item, or remember to start it
    private void showRefreshAction() {
        // Starts the progress on the refresh item now if it exists, otherwise records the request
        // so onCreateOptionsMenu can start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    // Stop the progress on the refresh menu item
    private void hideRefreshAction() {
        // The pending request is cleared even when no menu item exists, so a later menu build does
        // not start the progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    // Update the playback UI
    private void updatePlaybackUi() {
        // Acts only when the service is playing our playlist. While active, it sets the title only
        // when the view still needs a lookup, shows the position (-1 becomes 0:00), and starts the
        // progress loop if playing. While inactive, only the time text is reset.
        if ((audioService != null) && (isPlaylistPlaying())) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = "0:00";
                if (position != -1) {
                    positionText = TimeFormatter.formatMillis(position);
                }
                setTimeText(positionText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Update the play state icon
    private void updatePlayButtons(boolean playing) {
        // Playing counts only when the service holds our playlist. Play and pause then swap
        // visibility, so exactly one of them shows whenever both exist.
        boolean isPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);

        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);

        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels to the manager through its static setter, not the intent; the
        // intent carries only the action and file name.
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.action.SAVE", null, Radio1042.this, Radio1042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Radio1042_playlist.json");
        Radio1042_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode is set on our playlist and on the service's playlist, which may be the same
        // object. The name is saved under PLAYLIST_MODE with commit, which writes synchronously.
        // Callers passing null or empty text get no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Repeat goes through the service's setter rather than directly onto its playlist, then
        // onto our playlist, and is saved under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Show a message, reusing one toast instance
    private void showToast(String text) {
        // One toast instance is reused so quick repeated taps replace the text on screen instead
        // of queueing several toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Media player broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is on our playlist, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, starts the blink, and
                    // resets the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows the play button and keeps the time text
                    // blinking. The title is cleared unless it is currently the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused stops the blink; the time text keeps whatever visibility the last
                    // tick left it in.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                }
                // Every state change redraws all rows so that per-row play-state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the time text, and the bar too when present; a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.formatMillis(position);
                    setTimeText(text);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.formatMillis(position);
                    setTimeText(text);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes no_track. While the service is stopped, a non-empty title
                // is blanked unless the shown title is already no_track, which keeps the Stopped
                // handler's cleared title in place.
                String titleText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.NOW_PLAYING_TEXT");
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState audioServicePlaybackState = audioService.getPlaybackState();
                        if (audioServicePlaybackState == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if (!"com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    // Receiver for messages from the AudioCache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives load, save and expand results from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaying is computed against the old playlist before it is replaced: true when the
            // service has no playlist or holds the same one. The new playlist then gets repeat OFF
            // and the shuffle mode read before replacement, applyCurrent moves the service's
            // position onto it, and the list is refreshed and saved.
            if ("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check to see if the service is playing our playlist or has none
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        isPlaying = true;
                    } else if (audioServicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                // Repeat is reset; shuffle comes from the current mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio1042_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyCurrent(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // Sets the service playlist again, which covers the case in which applyCurrent
                    // returned before its own setPlaylist call. isPlaying being true implies
                    // audioService is non-null.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlaylistPlaying())) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too-old load falls back to a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if the service is playing our playlist or has none
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        isPlaying = true;
                    } else if (audioServicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                // Repeat is reset; shuffle comes from the current mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio1042_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyCurrent(playlist);
                    refreshTrackList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev5592.app130677.Radio1042.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the refresh progress; PLAYLIST_SAVED and other statuses change nothing.
                String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Ringtone set receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    // Async task used to synchronize cache status of downloaded, streamed, and in-progress
    // files with actual cache service using tracks in the current playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the background pass reads and updates.
         */
        Radio1042 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reconciles the cache service's entries with the
            // playlist and with the files on disk. It returns true when any entry changed, so
            // onPostExecute knows whether to redraw. Each loop stops early once the task is
            // cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Despite its name, networkOK holds whether external storage is available; it is
                // combined with each file check below.
                boolean networkOK = StorageUtils.isExternalStorageAvailable();
                boolean queueOK = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean havePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder is used as the
                    // current item, so no row matches it.
                    AudioItem currentItem = havePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String from = audioItem.uri;
                            boolean fileMatches = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                // Pinned entries whose file is missing are unpinned. Unpinned
                                // DOWNLOADED entries are pinned when their file exists and reset
                                // to NONE otherwise. For example, with external storage
                                // unavailable, every pinned entry is unpinned and every DOWNLOADED
                                // entry is reset.
                                if (cacheItem.pinned) {
                                    // Unpin tracks whose file is gone
                                    boolean haveData = networkOK && activity.cachedFileExists(cacheItem.fileName);
                                    if (!haveData) {
                                        activity.audioCacheService.setPinned(from, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveData = networkOK && activity.cachedFileExists(cacheItem.fileName);
                                    if (haveData) {
                                        activity.audioCacheService.setPinned(from, true);
                                    } else {
                                        activity.audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // The state is read from the cacheItem fetched before the pin
                                // changes above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live entries start downloading when downloads
                                // are allowed.
                                if (queueOK && (state == CacheItem.CacheState.QUEUED)) {
                                    // Download queued tracks
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!havePlaylist || !fileMatches)) {
                                    // Reset started but not current tracks
                                    activity.audioCacheService.setState(from, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise. This
                            // runs even for items the cache is not tracking.
                            if (havePlaylist && fileMatches) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setState(from, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file reconciliation runs; playback states
                    // are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String from = audioItem.uri;
                            if (activity.audioCacheService.isTracked(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                if (cacheItem.pinned) {
                                    boolean haveData = networkOK && activity.cachedFileExists(cacheItem.fileName);
                                    if (haveData) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(from, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean haveData = networkOK && activity.cachedFileExists(cacheItem.fileName);
                                    if (haveData) {
                                        activity.audioCacheService.setPinned(from, true);
                                    } else {
                                        activity.audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when the pass was not cancelled
            // and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
