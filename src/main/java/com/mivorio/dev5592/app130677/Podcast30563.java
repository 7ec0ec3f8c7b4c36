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
 * The activity is its own click, item-click and context-menu listener, and updateAdapter passes it
 * three times when it creates the PlaylistAdapter, so list rows report clicks and context-menu
 * requests straight back to onItemClick and onCreateItemContextMenu.
 */
public class Podcast30563 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener{

    /**
     * Static, so the flag is shared by every instance. When false, onCreateItemContextMenu adds
     * neither the download-and-play entry nor the download entry for remote tracks.
     */
    private static boolean allowDownloadAndPlay = true;

    /**
     * Shared static checker that isParentReachable queries with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Last status message shown in the title view. It is written by setStatusText, saved under
     * "StatusText" and shown again in onCreate after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound; // True if we've successfully bound to the AudioCacheService.
    private boolean cacheBindRequested; // True if we've requested a bind from the AudioCacheService.
    /**
     * Set when the cache service connects and cleared in onStop. While it is null, the download
     * and delete context actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only the most recent sync task is kept here; startCacheSync cancels the earlier one before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is read from the dialog's scroll view in
     * onSaveInstanceState and applied again in onPrepareDialog, so the description keeps its place
     * across recreation.
     */
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo, shown by onPrepareDialog for dialog 2, and saved and restored across
     * recreation. setTrackInfo sets the artist, album and year fields to empty strings, so their
     * sections are hidden whenever the text comes from it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for the track-info dialog. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate load the saved playlist with no age
     * limit.
     */
    AudioItem pendingAudioItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream's uri by isNewHtml; when they are equal, the progress dialog
     * skips the download and shows an empty result. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding. It selects the load-from-file path in
     * onCreate, makes onStop save the playlist, and lets onRestart reload or re-expand.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to auto-play once the playlist and the audio service are both available.
     * onCreate sets it false, and it is cleared once consumed.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /** Non-null if the "refresh" action item is currently available. */
    private MenuItem refreshItem;
    /** True if the refresh progress should be shown once the action item becomes available. */
    private boolean progressWhenReady;
    /** True if the "refresh" action item should be shown. */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be showing. The dialog's OK button and its cancel
     * listener clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Can be replaced by the audio service's copy when the service connects, or by a playlist
     * delivered by PlaylistManagerReceiver. Code that keeps a reference must read the field again
     * after those events.
     */
    private Playlist playlist;
    private CacheStatusSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Kept from onToolbarSwatchReady unless the reported color is -1.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means not yet resolved; onCreate fills it with the accent color. It is passed to
     * AppUtils.getAppName when a share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * -1 means nothing pending. It holds 1, 2 or 3 (ringtone, notification sound, alarm) while a
     * permission dialog, the write-settings screen or a permission request is open, and every path
     * that finishes or abandons the request sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track to use once the pending permission request completes; it is kept and reset together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null; // Reused so a new message replaces the previous one.
    private int sentinelA = -536870913;
    private int sentinelB = -536870913;
    private boolean audioBound = false; // True if we've successfully bound to the AudioService.
    private boolean audioBindRequested = false; // True if we've requested a bind from the AudioService.
    /**
     * While these three flags are false, context-menu groups 1 to 3 (ringtone, notification sound,
     * alarm) do nothing but return true.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    /**
     * shareEnabled adds the share entry to each row's context menu and allows group 4 to be
     * handled; shareVisible keeps the share action in the options menu and pins it to the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean timeVisible = false; // Whether the current time is shown, for blinking purposes.
    /**
     * Created when the activity is constructed, so it posts to the main thread. Fetch callbacks
     * use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It takes priority over autoPlayPending and is reset after a single attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, starts a cache sync and runs any deferred auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceReference, and the result is
            // checked for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast30563.this.audioBound = true;

            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so both share one state. A different
            // non-empty list is left alone, so another playlist keeps playing. An empty or missing
            // list is replaced with this playlist.
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    if (playlist.isSamePlaylist(playing)) {
                        // Use the service's copy so both share the same state.
                        playlist = playing;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playing);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Re-synced now so the cache states reflect what the service is playing.
                startCacheSync();

                // Auto-play has to wait until the AudioService is connected.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is never restarted. Both requests
                // are cleared even when nothing plays, so auto-play is attempted at most once.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (serviceIdle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
            // go-to-current-track item with the service now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy clears
            // it.
            Podcast30563.this.audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects and loads the cache files,
     * reactivates the audio service if it plays this playlist, gives the adapter its cache-state
     * source and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast30563.this.cacheBound = true;

            // The same two calls run in onStart when the service is already bound, so the cache
            // files are selected whether the binding is new or existing.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast30563_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // The adapter may not exist yet; in that case updateAdapter passes audioCacheService
            // when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStatusSource(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag and detaches the adapter from the cache; the audioCacheService field
            // itself is cleared in onStop.
            Podcast30563.this.cacheBound = false;
            Podcast30563.this.cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheStatusSource(null);
        }
    };

    // Makes the current time "blink".
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's playback position to the seek bar and time label, then reschedules
     * itself one second later while the service is playing. A position of -1 shows "0:00". The
     * loop ends once playback stops or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast30563.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers supply a fresh request code from
     * RequestCodes.next() so each call yields a separate PendingIntent; with flags 0, a matching
     * existing PendingIntent would be returned with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String playlistTitle, int requestCode) {
        PendingIntent result = PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, playlistTitle), 0);
        return result;
    }

    /**
     * Builds a play intent for AudioService with the track index, player type, playlist id (only
     * when a playlist exists), the playlist manager prefix and the title (only when non-empty). It
     * also carries a nested PendingIntent that starts the manager's load of the playlist JSON
     * file.
     */
    static private Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String playlistTitle) {
        Intent result = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX", Podcast30563_PlaylistManager.getPrefix());
        if (playlistTitle != null && !playlistTitle.isEmpty()) result.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", playlistTitle);
        Intent loadPlaylist = Podcast30563_PlaylistManager.createLoadIntent(context, "Podcast30563_playlist.json");
        result.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylist, 0));

        return result;
    }

    /**
     * Builds the share text for one track and wraps it in the listening_to string. For example,
     * title "Ep 1", artist "Ann" and album "Show" give "Ep 1 (Ann, Show) " followed by the uri. A
     * track without a title yields just its uri, and a null item yields an empty share string.
     */
    private String describeItem(AudioItem item) {
        String share = "";
        final AudioItem shareItem = item;
        if (shareItem != null) {
            String title = shareItem.title;
            if (title != null && title.length() > 0) {
                String artist = shareItem.artist;
                String album = shareItem.album;
                String date = shareItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                boolean hasInfo = hasArtist || hasAlbum || hasDate;

                // The parenthesised part appears only when at least one of artist, album or date
                // is present, and the parts are joined by ", "; the date is parsed and formatted
                // as an abbreviated date.
                if (hasInfo) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasDate) {
                            final Date d = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasDate) {
                            final Date d = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        final Date d = DateParser.parse(date);
                        title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // The title is non-empty on this path, so the result is the title, a space, then
                // the uri.
                share = (title.length() > 0 ? title + " " : title) + shareItem.uri;
            }
            else {
                // Without a title the uri alone is used, and only when it is non-empty.
                String filename = shareItem.uri;
                if (filename != null && filename.length() > 0)
                    share = item.uri;
            }
        }

        return getString(R.string.listening_to, share);
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is
     * missing, the user sees an explanation first when the system asks for one, or the permission
     * is requested directly. The request code doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 or 3 back to a ringtone type.
     */
    private void requestSaveToStorage(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested when the user agrees.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only the positive button keeps
                                // the pending values and requests the permission; any other
                                // outcome clears them.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast30563.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the pending values still set, because the permission result or the
                // rationale dialog completes the request later.
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission is already granted, so the ringtone is set at once: 1 ringtone, 2
        // notification sound, 3 alarm. Other codes do nothing, and the pending values are cleared
        // in every case.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON file if it is no older than
     * maxAgeMilliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent loadPlaylist = new Intent("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.action.LOAD", null, this, Podcast30563_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30563_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylist);
    }

    /**
     * Called with a fetch result. It clears the pending task and item at once, then posts the
     * dialog swap to the handler: the progress dialog is removed, the text fields are filled, the
     * scroll position is reset and the track-info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. Options-menu callers pass a null message, so only
     * the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * One Toast is created on first use and reused, so rapid taps replace the text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from a track and an optional stream result. The empty check compares
     * references, so only the exact DownloadResult.empty() instance counts as empty. With a
     * result, a non-empty song title is appended after a blank line, and the status, listener,
     * peak, maximum and bitrate lines are joined with the platform line separator.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + line
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + line
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False without a cache service or with an empty name; otherwise checks for a file at the path
     * the cache service reports for that name.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The position is in milliseconds, as TimeFormatter.formatMillis expects.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Shown when system settings are not writable. OK opens the system screen that manages
     * write-settings access for this package, with request code 50, and onActivityResult continues
     * the chain. The pending values stay set while that screen is open.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings a freshly loaded playlist in line with what the AudioService is playing.
    private void syncWithAudioService(Playlist newPlaylist) {
        // If the service's list is neither the current playlist nor the same playlist as the new
        // one, the service keeps its own list untouched. Otherwise the service's current track is
        // carried over: its index is kept when it still holds the service's current item, and is
        // looked up in the new list by item and then by uri. For example, an item that moved from
        // index 3 to 5 after a refresh is found at 5.
        if (audioService != null && newPlaylist != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.ensureInitialized();
                if (!audioList.matches(playlist)) {
                    if (!audioList.isSamePlaylist(newPlaylist))
                        return;

                    int track = audioList.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(audioList.getItem(track), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            track = newPlaylist.indexOf(current);
                            if (track == -1)
                                track = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            track = -1;
                    }

                    if (newPlaylist.isValidIndex(track))
                        newPlaylist.setCurrentIndex(track);
                }
                // The playback state is copied whenever the service has a list, and the new
                // playlist is then handed to the service even when the service had none.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The title view is looked up lazily and cached; playTrack and onStop clear the cache so the
     * next call finds the view again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Marks the track as current and, when the adapter returns an item and the service is
     * connected, sends a play intent for that index. If the cache remembers a position of 0 or
     * more, it is passed as SEEK_TO so playback resumes there. The intent also binds the service
     * when no binding exists. Without an adapter item or a service, only the current index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);

            // Resume from the position saved in the cache, if any.
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    i.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                }
            }

            startService(i);
            titleView = null;

            if (!audioBound) {
                audioBindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and the device has telephony when a ringtone is requested.
     * Each failed check shows its own toast. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(final int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Devices without telephony can't have a ringtone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Falls back to OFF when there is no playlist or its mode is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException. setAsRingtone passes only those three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        final int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(strId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registers a fresh, trackless playlist (name, shuffle mode, repeat OFF, detail activity) as
     * the manager's current playlist, then asks the manager to expand it from the four resource
     * arrays and save the result to the JSON file. The refresh progress stays visible until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. The receiver then re-applies the
     * activity's current repeat and shuffle modes to the expanded list.
     */
    private void refreshPlaylist() {
        Intent i = new Intent("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30563_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast30563/podcast_playlist_110";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30563_Episode";
        Podcast30563_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30563_track_files);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30563_track_titles);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30563_track_descriptions);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30563_track_types);
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30563_playlist.json");
        i.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache, then restores the saved scroll position. Auto-play uses the same rule as the service
     * connection: it plays only when the service is stopped, or paused on another playlist. If the
     * service has not connected yet, the request waits for audioConnection.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast30563));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) adapter.setCacheStatusSource(audioCacheService);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play once the playlist is ready.
            if (autoPlayTrack >= 0) {
                boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Nothing to play, and autoPlayPending is already false, so returning here leaves
                // it as is.
                if (!autoPlayPending)
                    return;
                boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistCurrent))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode;
        if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Scrolls to the index saved under "listIndex" in this activity's private preferences,
     * defaulting to 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. It runs in onPause and before a refresh,
     * and needs a layout manager.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A new task is created on every call. An earlier task is cancelled first, so only the latest
     * one is kept for cancelling in onStop.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts the worker, and the loops in doInBackground stop at their
        // next isCancelled check.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    /**
     * A missing TelephonyManager counts as telephony present, so setting a ringtone is not blocked
     * in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * the request is kept in progressWhenReady, and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            // The action item isn't available yet, so show the progress once it is.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * The save intent carries only the filename, so the playlist must be registered as the
     * manager's current playlist before the service starts.
     */
    private void savePlaylistToFile() {
        Intent savePlaylist = new Intent("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.action.SAVE", null, this, Podcast30563_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast30563_playlist.json");
        Podcast30563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Opens the episode detail screen for the tapped row, shares the playlist through the
     * manager's current playlist, and routes the launch through AdLoader.showInterstitial.
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        final Intent intent = new Intent(this, Podcast30563_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30563_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Group ids are the action codes that onContextItemSelected dispatches on, and every item id
     * is the row position. Remote tracks not yet downloaded get download, cancel and stream
     * entries, with pause and stop taken from the service's live state. Local or downloaded tracks
     * get play, pause, stop and delete, taken from the playlist's playback state. All
     * cache-dependent entries need the cache service; share depends only on shareEnabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    // Example: a remote track in cache state NONE that is not playing gets
                    // download-and-play, download and stream, plus rewind when the cache holds
                    // saved progress above 0.
                    if (allowDownloadAndPlay) {
                        if (canDownload(item.uri)) {
                            // Download-and-play is withheld while the track is streaming, but a
                            // plain download is still offered.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloadCancelable(item.uri))
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    if (canStream(item.uri))
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isItemCurrent = isCurrent && playlist.isCurrentIndex(position);
                    if (isItemCurrent && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    // Rewind is offered for the playing track when the service position is past 0,
                    // or for any other track when the cache holds saved progress above 0.
                    if (isItemCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isItemCurrent = isCurrent && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact track is the current one of the playing
                    // playlist and is Playing.
                    if (!isItemCurrent || state != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if (isItemCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a downloaded track.
                    if (item != null && audioCacheService.isDownloaded(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * False without a cache service; otherwise true for every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, STREAMING, PAUSED and STOPPED can be downloaded.
     */
    private boolean canDownload(String urlString) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(urlString);
            return state != CacheItem.CacheState.QUEUED
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;
        }
        else
            return false;
    }

    /**
     * Only an active download can be cancelled from the menu; a QUEUED one cannot.
     */
    private boolean isDownloadCancelable(String urlString) {
        return audioCacheService != null && audioCacheService.getState(urlString) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False without a cache service; otherwise streaming is offered unless the track is already
     * streaming, downloading, downloaded or playing.
     */
    private boolean canStream(String urlString) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(urlString);
            return state != CacheItem.CacheState.STREAMING
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;
        }
        else
            return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a request is pending, the chain moves on to the storage
     * permission step; otherwise the pending values are cleared. Every result is still passed to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveToStorage(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Play hands the playlist to the service and starts
     * the current track, or track 0 without a playlist. Previous and next go to the service only
     * when it plays this playlist; otherwise they move the local selection and redraw the list.
     * The shuffle and repeat buttons change the mode and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast30563");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Not playing this playlist, so just move the selection.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE on the playlist only; the service
            // picks up the mode when it is next handed the playlist.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                showToast(getString(R.string.audio_shuffle_is_on));
                return;
            }
            if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            showToast(getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (currentRepeatMode()) {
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
     * The item id is the row position and the group id is the action, as added in
     * onCreateItemContextMenu. Group 6 stores the track and opens the progress dialog, whose
     * preparation starts the info fetch. Groups 1 to 3 check for write-settings access before
     * storage permission. Most other groups go through the bound cache or audio service, or send
     * an intent when no cache service is bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    pendingAudioItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings())
                        requestSaveToStorage(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings())
                        requestSaveToStorage(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings())
                        requestSaveToStorage(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            String share = describeItem(shareItem);
                            if (share.length() == 0)
                                share = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent separate from ones
                        // created for other tracks. The cache service sends it once the download
                        // finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent play = createPlayPendingIntent(this, playlist, id, selected.title, requestCode);
                        if (play != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, play);
                            }
                            else {
                                Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selected.uri);
                                download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", play);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast30563");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selected.uri);
                            download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(download);
                        }
                        else {
                            audioCacheService.download(selected.uri, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null)
                        audioCacheService.cancelDownload(selected.uri);
                }
                break;
            }
            // Stream and play both start the track through playTrack; whether it streams or plays
            // from the cache is decided outside this activity.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast30563");
                break;
            // Pause and stop apply only when the selected row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // Rewinding the playing track seeks the service to 0 and also clears the cached
            // progress. For any other track only the cached progress is reset, so its next play
            // starts from the beginning. The list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteFile = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFile.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selected.uri);
                            startService(deleteFile);
                        }
                        else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Restores the saved dialog and refresh state, reads the auto-play track only on a fresh
     * start, and obtains the playlist. If the manager is idle, an expandable playlist is loaded
     * from file asynchronously, and a plain one is built from the resource arrays at once and
     * shown. If the manager is busy, the existing load continues and only the refresh progress is
     * restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30563_activity_title);

        // recyclerView is assigned here and used without null checks in many handlers, so those
        // handlers assume onCreate has run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = AppUtils.getAccentColor(this);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast30563_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30563_track_types, R.array.Podcast30563_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Use a saved playlist up to a day old, unless track info is being restored.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast30563/podcast_playlist_110";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Podcast30563_track_files,
                        R.array.Podcast30563_track_titles,
                        R.array.Podcast30563_track_descriptions,
                        R.array.Podcast30563_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast30563_Episode";
                playlist = expander.build();

                updateAdapter();
            }
        }
        else { // The playlist is being loaded right now.
            // When state was restored, the refresh and expandable flags already came from the
            // bundle and are not recomputed.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast30563_track_types,
                        R.array.Podcast30563_track_files);
            }
            if (Podcast30563_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            initialRotation = d.getRotation();
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs before
     * each showing. Id 2 inflates the track-info view and keeps it in trackInfoView for
     * onPrepareDialog to fill. Id 3 is an indeterminate progress dialog whose cancellation stops
     * the pending fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                d = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Pins the share action to the toolbar or removes it, according to shareVisible. The refresh
     * item is kept only when refreshNeeded, and any deferred progress request is applied now. The
     * menu is then passed to the base class's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem stays null when the item is removed, which makes showRefreshAction defer
        // instead of expanding.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled starts false, and only actions that set it skip the base class. The two shuffle
     * items leave it false, so super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean currentPlayingHere = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentPlayingHere && currentTrack != -1) {
                        Intent trackDetail = new Intent(this, Podcast30563_Episode.class);
                        trackDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackDetail.putExtra("TRACK_INDEX", currentTrack);
                        Podcast30563_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackDetail);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // The scroll position is saved first, so the list can return to the same row after the
            // expanded playlist is shown.
            case R.id.refresh:
                saveListScroll();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast30563");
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
            // With an active service, the share text is listening_to with the now-playing text
            // (skipped when it is the no_track placeholder), followed by a space and the current
            // uri. Without one, the playlist's current track is described. An empty result falls
            // back to listening_to with the app name.
            case R.id.share:
                String share = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        share = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (share.length() > 0)
                            share = share + " ";
                        share = share + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = describeItem(playlist.getCurrentItem());
                }
                if (share.length() == 0) share = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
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
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Case 2 fills each section of the track-info dialog and hides its heading, divider and text
     * when the value is empty. Case 3 starts the fetch for pendingAudioItem with a task that
     * matches its kind: live stream, asset or remote.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view is laid out with the
                                // new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem source = pendingAudioItem;
                if (source != null) {
                    // For a live stream whose uri matches lastBadHtml, the download is skipped and
                    // the dialog shows the plain track info through the empty result.
                    if (source.type.isLiveStream()) {
                        if (isNewHtml(source.uri)) {
                            pendingAudioItem = source;
                            Downloader.DownloadListener listener = new Podcast30563TrackInfoDownloadListener(this, source);
                            Downloader task = new Downloader(listener);
                            pendingTask = task;
                            task.execute(source.uri);
                        }
                        else {
                            showTrackInfo(source, DownloadResult.empty());
                        }
                        break;
                    }

                    pendingAudioItem = source;
                    TrackInfoTask.Listener listener = new Podcast30563TrackInfoCallbackImpl(this, source);
                    if (source.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String file = source.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are the playlist folder plus "/" plus the file, or just
                            // the file when the folder is null or empty. For example, folder
                            // "audio" and file "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(source, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTask = task;
                    task.execute(source.uri);
                    break;
                }
                // With no track to fetch, the progress dialog is removed in a posted task, after
                // this preparation has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The go-to-current-track item is visible under the same condition that onOptionsItemSelected
     * checks: the service plays this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean visible = false;
            final Playlist playlist = this.playlist;
            if (playlist != null && audioService != null) {
                boolean currentPlayingHere = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (currentPlayingHere && currentTrack != -1)
                    visible = true;
            }
            gotoCurrent.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types requested by requestSaveToStorage, applied to the track
     * stored in pendingTrackIndex. An empty grantResults array, which the system returns when the
     * request is interrupted, does nothing. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed here. If the manager reports EXPANDED, the playlist
     * is expanded again; if it reports SAVED, it is reloaded from file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast30563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read live from its scroll view, so it is only updated while
     * the track-info dialog is showing. Every other value is written even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingAudioItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The audio service is bound with BIND_AUTO_CREATE but not started. The cache service is both
     * started and bound, so it keeps running after onStop unbinds it. The bind-requested flags
     * keep a second bind from being issued before the first connects. Each receiver is registered
     * with the local broadcast manager only while its field is null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the audio playing service.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and connect to the audio caching service.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast30563_cache.dat");
        }

        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * The playlist is saved only when it is expandable and no save is already running.
     * requestSaveCache is called before the cache connection is dropped, so it still gets the
     * service reference. After unbinding, the receivers are unregistered and the cached views are
     * cleared, which also stops the progress updater.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast30563_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheStatusSource(null);

        // Disconnect from the audio caching service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1)
            toolbarSwatchColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both ringtone results are received and then ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            }
            else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * LOADED and EXPANDED first check whether the service either had no playlist or held the same
     * playlist as the old one, then adopt the manager's playlist while keeping the activity's
     * repeat and shuffle modes. The new playlist is synced with the service and shown, and it is
     * handed to the service if that first check passed. NOT_LOADED falls back to expanding from
     * resources, and an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean audioServiceCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Podcast30563_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Podcast30563.this.playlist = loaded;
                    Podcast30563.this.playlist.repeatMode = repeatMode;
                    Podcast30563.this.playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(Podcast30563.this.playlist);

                    updateAdapter();
                    // A loaded playlist is saved straight back to the file; an expanded one is
                    // not, since the expand request already asked the manager to save after
                    // expanding.
                    savePlaylistToFile();

                    if (audioServiceCurrent) {
                        audioService.setPlaylist(Podcast30563.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean audioServiceCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist expanded = Podcast30563_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast30563.this.playlist = expanded;
                    Podcast30563.this.playlist.repeatMode = repeatMode;
                    Podcast30563.this.playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(Podcast30563.this.playlist);

                    updateAdapter();

                    if (audioServiceCurrent) {
                        audioService.setPlaylist(Podcast30563.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.mivorio.dev5592.app130677.Podcast30563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that
                    // names no constant.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with cache events: status changes and loads of either cache file
     * redraw the rows, and a loaded cache file also starts a new sync. A deletion shows a toast
     * only when the uri belongs to this playlist, and an error shows its non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && playlist != null)
                    playlist.indexOfUri(uriString);
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && playlist != null
                        && playlist.indexOfUri(uriString) != -1) {
                    Toast.makeText(Podcast30563.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30563_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = Podcast30563.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled.
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast30563.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is connected and playing this playlist, so
     * another playlist's progress never moves this seek bar. State changes redraw the list,
     * position changes update the seek bar and time label, and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);

                // Redraw so the playing indicators are up to date.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The list shows no now-playing text.
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are picked up through state changes.
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the AudioService.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // A local copy is taken, so a concurrent onStop that clears the field does not change
            // the service used during this run.
            final AudioCacheService audioCacheService = Podcast30563.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so that
                    // playlist's items are not treated as current.
                    AudioItem nowPlayingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentHere = item.isSameAs(nowPlayingItem);
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setPinned(url, true);
                                    else // The file is gone, so reset to not downloaded.
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    // changed is set on both paths, pinning and resetting, since
                                    // either one alters how the row is drawn.
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        audioCacheService.download(item.uri, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentHere)) {
                                    // Not what the AudioService is playing, so no longer mark it as playing.
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Apply the playing or paused state to the current track.
                            if (isCurrentPlaylist && isCurrentHere) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state and does not count as a change.
                                    if (!audioService.isPaused())
                                        continue;
                                    audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))
                                        continue;
                                    audioCacheService.setPinned(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setPinned(url, true);
                                    else
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, and redraws the list only when the run finished without being
         * cancelled and changed at least one entry.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
