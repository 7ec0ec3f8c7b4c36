/*
 * Lists a podcast's tracks and lets the user play, stream, download, share or set them as
 * ringtones, through a bound AudioService and a bound AudioCacheService. The playlist is either
 * built from resource arrays in onCreate or delivered by Podcast39129_PlaylistManager as a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. setupAdapter then shows it, and
 * syncPlaylistWithService hands it to the audio service. onStart binds both services and registers
 * four local receivers, and onStop undoes each step. The playlist and service fields are shared by
 * the service connections, receivers, menu handlers and CacheSyncTask, which reads them on a
 * background thread.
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
 * Activity to display a list of audio tracks and allow the user to play them
 */
public class Podcast39129 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. If a key changes on
     * one side only, the restored value falls back to null, false or zero.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Read by onCreateItemContextMenu: when false, the download and download-and-play items are
     * left out. Being static, it is shared by every instance of this activity.
     */
    private static boolean downloadMenuEnabled = true;
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Metadata task now fetching track info for dialog 3. The progress dialog's cancel listener
     * and onDestroy cancel it, and showTrackInfoDialog clears it.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched. onPrepareDialog for dialog 3 reads it to choose the
     * fetch. onSaveInstanceState stores it, so onCreate knows a fetch was under way and loads the
     * playlist with a zero max age.
     */
    AudioItem pendingTrack;
    /**
     * Compared with a stream uri by isNewBadHtml and restored in onCreate. It is volatile, so a
     * write on any thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is up: showTrackInfoDialog sets it, and the dialog's OK and cancel
     * handlers clear it. onPrepareDialog fills the dialog only when it is set, and
     * onSaveInstanceState only then reads the scroll offset.
     */
    boolean trackInfoShowing;
    /**
     * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState search it; it is null until that dialog has been created.
     */
    private View trackInfoView;

    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getAccentColor, and both share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int sessionId = -1;
    /**
     * Texts of dialog 2, kept in fields and in saved state so onPrepareDialog can rebuild the
     * dialog after recreation. An empty or null text hides that section's heading, rule and text
     * view.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to showTrackTitle, saved so a restored activity shows the same title line
     * again.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Vertical scroll of the description in dialog 2. onSaveInstanceState captures it,
     * showTrackInfoDialog resets it to 0 for a new track, and onPrepareDialog applies it after
     * layout.
     */
    int trackInfoScrollY;

    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, with -1 for none. It is used
     * once, by whichever of setupAdapter and onServiceConnected first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and autoPlayTrack is -1, those same two places start track 0 instead. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance; onPause clears it again.
     */
    private boolean retainingInstance;
    /**
     * Whether the track resources describe a playlist that must be expanded through the manager.
     * It selects the manager path or the direct build in onCreate, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu expands the item once it finds it, and the flag is saved across
     * recreation.
     */
    private boolean progressStartPending;

    /**
     * Set up in onCreate before anything reads the adapter. Handlers that call getAdapter on it
     * assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheStatusSource activeTask;
    /**
     * Refresh item captured by onCreateOptionsMenu; it is null when the menu has not been built
     * yet or the item was removed.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Ringtone request waiting on a permission step. Group 1 is ringtone, 2 notification and 3
     * alarm, the index is the track, and -1 means none. The group also serves as the runtime
     * permission request code, which onRequestPermissionsResult maps back to a ringtone type.
     */
    private int requestGroup = -1;
    private int requestIndex = -1;

    /**
     * onStart creates and registers each receiver only when it is null, and onStop unregisters it
     * and nulls it, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onStop unbinds the service without
     * clearing this field.
     */
    private AudioService audioService;
    /**
     * Unlike audioService, this field is cleared in onStop when the service is unbound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused for shuffle and repeat messages, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * Bound means the connection callback has run; binding means bindService has been called.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is also undone.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private int nowPlayingId = -536870913;
    private int lastPlayedId = -536870913;

    /**
     * Same bound and binding pair for AudioService; playTrack also binds when the bound flag is
     * false.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Each flag enables one ringtone group (1, 2 or 3) in onContextItemSelected. While a flag is
     * false, that group's menu action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the per-track share item and lets group 4 run. showShareAction decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so anything posted to it, such as the dialog
     * changes from metadata callbacks, runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Adopts or supplies the playlist when AudioService connects. If the service already holds a
     * non-empty playlist equal to this screen's, the activity switches to the service's instance
     * so index and state match. An empty or missing service playlist receives this one instead,
     * and a different non-empty one is left alone. The cache sync then starts, and any pending
     * autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference. get() may return null, and
            // the following test covers that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the adapter use the service's playlist
                        // object.
                        playlist = servicePlaylist;
                        // Player type 2 matches the PLAYER_TYPE extra carried by the play intents
                        // built in this class.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();
                // Idle means stopped, or paused on another playlist. A track of this playlist that
                // is paused counts as busy, so autoplay does not replace it.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both autoplay flags are cleared even when the service is busy, so each request
                // is tried only once.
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
            // Lets onPrepareOptionsMenu re-evaluate goto_current_track now that the service is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its value.
            audioServiceBound = false;
        }
    };

    /**
     * Loads the cache state this screen uses and hands the service to the adapter, so rows can
     * show download state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Makes audio_cache.dat current, then loads this activity's own cache file unless it
            // is already marked. onStart repeats the same pair when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast39129_cache.dat");
            // Marks the audio service active again when it is playing this playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            // Syncs now that the cache service, and possibly the audio service, are available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Rows stop querying the departed service. The audioCacheService field itself is
            // cleared only in onStop.
            activeTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    // toggles the current time label on and off
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the label when blinkVisible was true and hides it otherwise, then
            // flips the flag, so successive runs alternate.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // keeps the seek bar and time label in step with playback once a second
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 still goes to the seek bar, but the label shows "0:00" instead of a
            // formatted time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts itself every 1000 ms only while the service is playing. The loop
                        // therefore ends by itself on pause or stop, and it must be posted again
                        // to resume.
                        seekBar.postDelayed(Podcast39129.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0, the system returns an
     * existing PendingIntent whose request code and intent match, keeping its old extras. Callers
     * therefore pass a fresh RequestCodes.next() value, so the result carries this track's index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index,
                                               String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager's prefix, and the title when it is non-empty. It
     * also nests a PendingIntent that starts the manager's load of Podcast39129_playlist.json,
     * made with its own new request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39129_PlaylistManager.getPrefix());
        if ((title != null) && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }

        Intent loadIntent = Podcast39129_PlaylistManager.createLoadIntent(context, "Podcast39129_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The parenthesis is added only when at least one detail exists, and the first
                // detail present is written without a leading comma.
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            // The stored date string goes through DateParser and is shown as an
                            // abbreviated date in the device's date format.
                            Date pubDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                Date pubDate = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (haveYear) {
                                Date pubDate = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so a single space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                text = title + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(com.mivorio.dev5592.app130677.R.string.listening_to, text);
    }

    /**
     * Continues a ringtone request once write-settings access is in place, by checking the storage
     * write permission. Without that permission, a rationale dialog or the system prompt follows,
     * with the group as request code so onRequestPermissionsResult can finish the request. With
     * it, the group picks the ringtone type and the request is cleared; a group outside 1 to 3 is
     * simply cleared.
     */
    private void retryRingtoneRequest(int group, int index) {
        requestGroup = group;
        requestIndex = index;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.mivorio.dev5592.app130677.R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestGroup = -1;
                                        requestIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast39129.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestGroup);
                                        break;
                                    default:
                                        requestGroup = -1;
                                        requestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestGroup = -1;
                                requestIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt opens at once, and its answer reaches
                // onRequestPermissionsResult under this group.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            switch (group) {
                case 1:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            requestGroup = -1;
            requestIndex = -1;
        }
    }

    /**
     * Asks the manager to load Podcast39129_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The outcome comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.action.LOAD",
                null, this, Podcast39129_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast39129_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Takes a track and its metadata result and clears the task fields at once. On the handler it
     * then removes the progress dialog, fills the trackInfo fields and shows dialog 2. A null or
     * empty result leaves only the item's title and description. Artist, album and year are set to
     * empty, so onPrepareDialog hides those sections.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final DownloadResult result) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Compared by reference with DownloadResult.empty(), the value passed when no
                    // stream metadata was fetched.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the track title, after two line
                        // separators.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline from status (non-zero reads as online),
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(result.status != 0 ? com.mivorio.dev5592.app130677.R.string.metadata_status_online : com.mivorio.dev5592.app130677.R.string.metadata_status_offline) + lineSeparator +
                                getString(com.mivorio.dev5592.app130677.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(com.mivorio.dev5592.app130677.R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(com.mivorio.dev5592.app130677.R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(com.mivorio.dev5592.app130677.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE for loadRepeatMode; commit writes synchronously. A non-empty message is toasted.
     * The options menu passes null, so mode changes made there are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0)) {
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
     * One listener serves both buttons, so callers switch on which one was pressed. The cancel
     * listener covers dismissal without a button, such as back.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False when the service is missing or the name is null or empty; otherwise tests the file at
     * the path the cache service gives for that name. The static form below lets CacheSyncTask
     * test its own snapshot of the service.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Same check against the given cache service instead of the field.
     */
    private static boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri passes. onPrepareDialog fetches stream metadata only when this holds.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Stores the request, explains why access is needed and, on OK, opens the system
     * write-settings screen for this package with request code 50. onActivityResult picks that
     * code up and resumes through retryRingtoneRequest when access was given. Cancel or back drops
     * the request.
     */
    private void requestWriteSettingsPermission(int group, int index) {
        requestGroup = group;
        requestIndex = index;
        String message = getString(com.mivorio.dev5592.app130677.R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestGroup = -1;
                                requestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                requestGroup = -1;
                                requestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestGroup = -1;
                        requestIndex = -1;
                    }
                });
    }

    // moves the freshly loaded playlist into the audio service, keeping the playing track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service playlist, the new one is handed over directly; with one, the current
        // index is carried across first.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds something other than the activity's previous playlist, it
                // must hold the same playlist as the new copy, or the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // actually playing. Otherwise the playing item is searched for in the new
                    // list, by identity first and by uri second. Example: the service reports
                    // index -1 while playing an item that sits at 5 in the refreshed list, so 5
                    // becomes current.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playedTrack = audioService.getCurrentItem();
                        if (playedTrack != null) {
                            currentIndex = newPlaylist.indexOf(playedTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playedTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new copy takes the service's playback state, which onCreateItemContextMenu
                // later reads from the playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for saved state, then finds the title view lazily and sets it. playTrack
     * and onStop null the view, so the next call looks it up again.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev5592.app130677.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev5592.app130677.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the index current, then asks the service to play it. When the cache service has saved
     * a position of 0 or more for the uri, the intent seeks there. Example: saved 90000 adds
     * SEEK_TO 90000, and -1 adds nothing. The item comes from the adapter, so nothing plays before
     * setupAdapter runs or while audioService is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the bound flag is false, the same PLAY intent is also used to bind the service.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the item is valid and is
     * not a live stream, and, for a phone ringtone, that telephony is present. Each failed check
     * ends in a long toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev5592.app130677.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.mivorio.dev5592.app130677.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display strings for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev5592.app130677.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev5592.app130677.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev5592.app130677.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Default repeat mode, used by loadRepeatMode when nothing valid is stored.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the mode stored by setRepeatMode, or OFF when none is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                0);
        String name = (sharedPreferences != null) ? sharedPreferences.getString("REPEAT_MODE", null) : null;
        // An unknown stored name makes valueOf throw, and that case also falls back to the
        // default.
        try {
            return (name != null) ? Playlist.RepeatMode.valueOf(name) : getRepeatMode();
        } catch (IllegalArgumentException e) {
            return getRepeatMode();
        }
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and to save it
     * afterwards. The playlist published first is built without addTracks and carries the name,
     * source, current play order and detail activity. The refresh spinner shown here is hidden by
     * the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast39129_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast39129/podcast_playlist_116";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39129_Episode";
        Podcast39129_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast39129_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast39129_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast39129_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev5592.app130677.R.array.Podcast39129_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39129_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * On first use, creates the adapter with this activity as click and context listener;
     * otherwise hands the existing adapter the current playlist and cache service. Then it
     * restores the scroll position and runs pending autoplay under the same rule as
     * onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    com.mivorio.dev5592.app130677.R.layout.podcast_list_row_podcast39129));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !playingThis), because && binds tighter
                // than ||.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Takes the shuffle mode from the playlist, then from the service, then falls back to
     * SEQUENTIAL. In onCreate neither field is set on a fresh instance, so the expander gets
     * SEQUENTIAL. The playlist receiver calls it before swapping playlists, so the mode of the old
     * playlist carries over.
     */
    private Playlist.ShuffleMode getPlayOrder() {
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
     * Scrolls to the "listIndex" that saveListPosition stored in this activity's private
     * preferences, or to 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index; commit writes synchronously. It runs on every onPause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service holds the same playlist as this screen. AudioServiceReceiver drops
     * broadcasts otherwise, and prev and next then act only on the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new task and overwrites the field; onStop cancels the task the field
     * holds at that moment.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Passes the playlist through the manager's static current-playlist slot, the same slot
     * onItemClick and expandPlaylist write. It then asks the manager to save that playlist to
     * Podcast39129_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.action.SAVE", null, this,
                Podcast39129_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", "Podcast39129_playlist.json");
        Podcast39129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped track, with CLEAR_TOP, after publishing the playlist
     * through the manager's static slot. The launch goes through AdLoader's interstitial step.
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39129_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast39129_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the long-press menu. The group id encodes the action, and the item id carries the
     * track index, which onContextItemSelected reads back. Remote items with no local copy get
     * download, stream and transport entries based on cache state. Other items get play, pause,
     * stop, rewind and delete based on the playlist's playback state. Share is appended in both
     * cases.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(com.mivorio.dev5592.app130677.R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent = true;
                // The item is remote, not a local file, and not yet downloaded.
                if ((item != null) && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState state = audioCacheService.getState(item.uri);
                        // Download entries appear only while the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming.
                        if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0,
                                        com.mivorio.dev5592.app130677.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    if ((streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING)) {
                        menu.add(14, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stream);
                    }
                    // Current means the service holds this playlist and the index is its current
                    // one, so audioService is non-null whenever isCurrent stays true.
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the current track once it has a playback position, and
                    // for any other track once the cache service has saved progress for it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same test for current, for items whose entries follow playlist.playbackState
                    // instead of cache state.
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items with a downloaded copy.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, index, 0, com.mivorio.dev5592.app130677.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev5592.app130677.R.string.Podcast39129_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev5592.app130677.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now present, a
     * stored request resumes through retryRingtoneRequest; otherwise the request is dropped. super
     * receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((requestGroup != -1) && (requestIndex != -1)) {
                    retryRingtoneRequest(requestGroup, requestIndex);
                }
            } else {
                requestGroup = -1;
                requestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
     * current index, or index 0 when there is no playlist. Prev and next go to the service when it
     * holds this playlist; otherwise they only move the local cursor and redraw. Shuffle flips the
     * local playlist between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK and
     * ALL_TRACKS through setRepeatMode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev5592.app130677.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast39129.this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    // Every play path in this class reports the same fixed category, action and
                    // label to Analytics.
                    Analytics.trackEvent("Podcast", "Play", "Podcast39129");
                }
            } else if (id == com.mivorio.dev5592.app130677.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast39129.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev5592.app130677.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast39129.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev5592.app130677.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast39129.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev5592.app130677.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast39129.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // A manual advance is reported to the playlist as AdvanceReason.MANUAL.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev5592.app130677.R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next tap sets SEQUENTIAL.
                Playlist.ShuffleMode order = getPlayOrder();
                String message;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.mivorio.dev5592.app130677.R.string.audio_shuffle_is_off);
                }
                // Only the local playlist's field changes here; nothing is stored in preferences.
                if (playlist != null) {
                    playlist.shuffleMode = order;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == com.mivorio.dev5592.app130677.R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap gives
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(com.mivorio.dev5592.app130677.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String allTracksMessage = getString(com.mivorio.dev5592.app130677.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, allTracksMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String offMessage = getString(com.mivorio.dev5592.app130677.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, offMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a context-menu action: the group id selects it, and the item id is the track index.
     * Handled groups return true even when a guard skips the action. Unknown groups, and an item
     * id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    // Ringtone groups need write-settings access first, then the storage
                    // permission inside retryRingtoneRequest.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            retryRingtoneRequest(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            retryRingtoneRequest(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            retryRingtoneRequest(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        AudioItem track;
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                String shareText;
                                String trackText = buildShareText(track);
                                if (trackText.length() == 0) {
                                    String appName = AppUtils.getAppName(this, sessionId);
                                    shareText = getString(com.mivorio.dev5592.app130677.R.string.listening_to,
                                            appName);
                                } else {
                                    shareText = trackText;
                                }
                                // Plain-text ACTION_SEND, so the system chooser lists any app that
                                // accepts shared text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev5592.app130677.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Shows dialog 3, a progress dialog; its onPrepareDialog reads
                            // pendingTrack and starts the fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote items that are not live streams can be downloaded.
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones, so it carries this track's index.
                            int pendingIntentId = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                    index, audioItem.title, pendingIntentId);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound, the download starts directly.
                                    // Otherwise a DOWNLOAD intent does the same, carrying AUTOPLAY
                                    // and the play PendingIntent as extras.
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast39129");
                            } else {
                                Toast.makeText(this,
                                        com.mivorio.dev5592.app130677.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download only: the bound service is told directly, or an intent
                                // with AUTOPLAY false is sent.
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting works with or without a bound service; the DELETED
                            // broadcast later toasts when the uri belongs to this playlist.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Stream and play take the same path through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast39129");
                    break;
                case 16:
                    // Pause acts only on the current track of this playlist in the service; stop
                    // below uses the same guard.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast39129.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast39129.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // For the current track, the service seeks to 0 and the saved progress is
                        // set to 0. For any other track only the saved progress is reset, which
                        // needs the cache service. The list redraws when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(index), 0);
                            }
                            ret = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(index), 0);
                                ret = true;
                            }
                        }
                        if (ret) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and menu state, then picks a playlist source. When the
     * manager is idle, an expandable playlist is loaded through it and the list waits for its
     * broadcast; a non-expandable one is built from resource arrays at once. When the manager is
     * busy, its broadcast will deliver the playlist, and the spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev5592.app130677.R.string.Podcast39129_activity_title);

        // The recycler view and layout manager must exist before setupAdapter or
        // restoreListPosition run below.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev5592.app130677.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sessionId == -1) {
            sessionId = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // showTrackTitle also writes statusText back, so the restored text survives the next
            // save.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            // Autoplay comes only from the launch intent of a fresh start; after a recreation
            // autoPlayTrack keeps its -1 default.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        boolean playlistManagerActive = Podcast39129_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistManagerActive) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev5592.app130677.R.array.Podcast39129_track_types,
                    com.mivorio.dev5592.app130677.R.array.Podcast39129_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal start passes 86,400,000 ms, which is 24 hours. When dialog 2 was
                // showing or a fetch was pending, it passes 0.
                loadPlaylistWithMaxAge(
                        ((!showingTrackInfo && !gettingTrackInfo) ?
                                86400000L : 0L));
            } else {
                // Direct path: tracks are added straight from the four resource arrays, and
                // setupAdapter shows them without waiting for a broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast39129/podcast_playlist_116";
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this,
                        com.mivorio.dev5592.app130677.R.array.Podcast39129_track_files,
                        com.mivorio.dev5592.app130677.R.array.Podcast39129_track_titles,
                        com.mivorio.dev5592.app130677.R.array.Podcast39129_track_descriptions,
                        com.mivorio.dev5592.app130677.R.array.Podcast39129_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast39129_Episode";
                Playlist playlist = expander.build();
                this.playlist = playlist;
                setupAdapter();
            }
        } else {
            // After a recreation, the restored flags are kept instead of being recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev5592.app130677.R.array.Podcast39129_track_types,
                        com.mivorio.dev5592.app130677.R.array.Podcast39129_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Expanding only, not loading, restores the spinner; the spinner starts later if the
            // menu does not exist yet.
            if (Podcast39129_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in trackInfoView, and 3 is an
     * indeterminate progress dialog. A managed dialog is created once and then prepared on every
     * showDialog; removeDialog(3) discards dialog 3, so it is rebuilt the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        com.mivorio.dev5592.app130677.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev5592.app130677.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear trackInfoShowing, so the
                                // dialog is not reshown or saved as open.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        com.mivorio.dev5592.app130677.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and discards the dialog. With no task
                // running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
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

    /**
     * Shows share as an always-visible action, or removes it. The refresh item is kept only when
     * refreshNeeded, and a spinner requested before the menu existed starts here. The inflater and
     * the menu are passed to the base class overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev5592.app130677.R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev5592.app130677.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev5592.app130677.R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev5592.app130677.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner once the base class has handled a delayed ad load.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev5592.app130677.R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding happens earlier, in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu actions. goto_current_track opens the episode screen only when the
     * service holds this playlist with a current index, and toasts otherwise. Refresh saves the
     * scroll position before expanding. Share prefers the service's now-playing text and uri, then
     * the current item, then the app name. Repeat items change the mode silently; shuffle items
     * leave ret false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case com.mivorio.dev5592.app130677.R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (playingThis && (currentIndex != -1)) {
                        ret = true;
                        Intent intent = new Intent(this, Podcast39129_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39129_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!ret) {
                    Toast.makeText(this,
                            com.mivorio.dev5592.app130677.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    ret = true;
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.preferences:
                ret = true;
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case com.mivorio.dev5592.app130677.R.id.refresh:
                ret = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast39129");
                break;
            case com.mivorio.dev5592.app130677.R.id.share:
                ret = true;
                String text = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track text counts as nothing to share.
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(com.mivorio.dev5592.app130677.R.string.no_track))) {
                        text = getString(com.mivorio.dev5592.app130677.R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else {
                    // Without an active service, the playlist's own current item is shared when
                    // there is one.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    String appName = AppUtils.getAppName(this, sessionId);
                    text = getString(com.mivorio.dev5592.app130677.R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case com.mivorio.dev5592.app130677.R.id.repeat_mode_off:
                if (playlist != null) {
                    ret = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.repeat_mode_single:
                if (playlist != null) {
                    ret = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.repeat_mode_all:
                if (playlist != null) {
                    ret = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;
            case com.mivorio.dev5592.app130677.R.id.stop:
                ret = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Podcast39129.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                break;
        }
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position at every pause, so restoreListPosition has a fresh value.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. In dialog 2,
     * each of artist, album, year, stream and description shows its heading, rule and text only
     * when its text is non-empty. For dialog 3, the item type picks the fetch: live streams
     * download stream metadata, assets are read from the app's assets, and other items are fetched
     * remotely.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(com.mivorio.dev5592.app130677.R.id.title_text);
                if (textView != null) {
                    String title;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(com.mivorio.dev5592.app130677.R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View radioHeading = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.shoutcast_heading);
                View radioLine = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (radioHeading != null) {
                        radioHeading.setVisibility(View.VISIBLE);
                    }
                    if (radioLine != null) {
                        radioLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (radioHeading != null) {
                        radioHeading.setVisibility(View.GONE);
                    }
                    if (radioLine != null) {
                        radioLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.mivorio.dev5592.app130677.R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                com.mivorio.dev5592.app130677.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String uri = audioItem.uri;
                    // A uri equal to lastBadHtml skips the download and shows the dialog with no
                    // stream section.
                    if (isNewBadHtml(uri)) {
                        pendingTrack = audioItem;
                        // The download listener receives the activity and the item; the Downloader
                        // is kept as metadataTask so cancel and onDestroy can stop it.
                        Downloader.DownloadListener listener = new Podcast39129TrackInfoDownloadListener(this, audioItem);
                        Downloader downloader = new Downloader(listener);
                        metadataTask = downloader;
                        downloader.execute(new String[]{uri});
                    } else {
                        showTrackInfoDialog(audioItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    TrackInfoTask.Listener listener = new Podcast39129TrackInfoLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String filename = audioItem.uri;
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "ep1.mp3" open "audio/ep1.mp3", and an empty folder leaves the
                            // uri alone.
                            String sourceFolder = (playlist != null) ? playlist.folder : null;
                            if ((sourceFolder != null) && !"".equals(sourceFolder)) {
                                filename = sourceFolder + '/' + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are fetched by uri
                        // through RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // There is no pending track, for example after a recreation that saved none, so
                // the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * goto_current_track is visible under the same condition its handler checks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(com.mivorio.dev5592.app130677.R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean goto_current_track_enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (playingThis && (currentIndex != -1)) {
                    goto_current_track_enabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(goto_current_track_enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone group set by retryRingtoneRequest, and a grant runs
     * setRingtoneFromTrack for the stored index. The stored request is cleared afterwards for
     * every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(requestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(requestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        requestGroup = -1;
        requestIndex = -1;
    }

    /**
     * Only expandable playlists refresh on restart. A manager status of EXPANDED expands again,
     * SAVED reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistManagerStatus = Podcast39129_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrack is written only when non-null, so a restore without it reads null and counts as
     * no fetch under way. The description scroll is read from the live view only while dialog 2 is
     * up; otherwise it is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, trackInfoShowing);

        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev5592.app130677.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, progressStartPending);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Reads the default play mode, binds AudioService with a START intent unless it is already
     * bound or binding, and starts and binds AudioCacheService. If the cache service is already
     * bound, it only reselects the cache files. It then registers the four local receivers that
     * onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    Podcast39129.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // AudioService is only bound here, not started; playTrack and the transport buttons
            // start it with startService.
            bindService(startIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding alone in onStop does not
            // end it.
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound && (audioCacheService != null)) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast39129_cache.dat");
            }
        }

        // Download, status, delete, load, cancel and error broadcasts from the cache service; only
        // the local broadcast manager delivers them.
        if (audioCacheReceiver == null) {
            IntentFilter fileFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            fileFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            fileFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            fileFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            fileFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            fileFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            fileFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, fileFilter);
            }
        }

        // Playback state, now-playing text, position, track and error broadcasts from
        // AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            serviceFilter.addAction(
                    "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Load, save, expand and error broadcasts from the playlist manager, which carry the
        // playlist into this screen.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. The adapter loses its cache
     * source before the cache service is unbound, and requestSaveCache runs while the reference is
     * still held.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast39129_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // Runs before the field is nulled below, so the save request still sees the service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // The views are looked up again after the next start, and the spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int statusColor) {
        // A color of -1 leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev5592.app130677.R.layout.audio_main);
    }

    /**
     * Receiver that handles the broadcasts from SetRingtoneService
     */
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
     * Receiver that handles the broadcasts from Podcast39129_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the one this screen had.
                boolean playingOurPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap, so getPlayOrder still sees the old
                // playlist's shuffle mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playOrder =
                        getPlayOrder();
                Playlist pl = Podcast39129_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The stored repeat mode and getPlayOrder's current shuffle mode are applied to
                    // the fresh playlist before the service sees it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    // Only the loaded case saves here; expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();

                    // When the service was on this screen's playlist or had none, it is given the
                    // new instance even if syncPlaylistWithService returned early.
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED broadcast falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOurPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playOrder =
                        getPlayOrder();
                Playlist pl = Podcast39129_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylistWithService(playlist);
                    setupAdapter();

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast39129.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
     * Reacts to AudioCacheService broadcasts. A status change redraws the list, and a deleted file
     * from this playlist shows a toast. Loading either of this screen's cache files restarts the
     * sync and redraws the list, and an error with text is toasted.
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
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                    Toast.makeText(Podcast39129.this,
                            com.mivorio.dev5592.app130677.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the shared cache file and this screen's own file trigger a resync.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast39129_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                // Empty or missing error text shows no toast.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast39129.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receiver that handles the broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so the screen only
            // follows its own playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateTextId =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is dropped while seekBar is null, which onStop sets.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Playback errors replace the title line and are kept in statusText for saved
                    // state.
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with live playback, off the main thread. For
     * each tracked item, a pinned item whose file is gone is unpinned. An unpinned DOWNLOADED item
     * is pinned when its file exists and reset to NONE when it does not. With a service, queued
     * remote items download again, stale PLAYING or STREAMING marks become STOPPED, and the
     * current track is marked PLAYING, STREAMING or PAUSED. The result says whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean doUpdate = false;
            // The fields are read once into locals because the main thread can replace or null
            // them while this runs.
            Playlist sourcePlaylist = playlist;
            AudioCacheService syncCacheService = audioCacheService;
            AudioService syncAudioService = audioService;
            if ((sourcePlaylist != null) && (syncCacheService != null)) {
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean storageWritable = StorageUtils.isExternalStorageAvailable();

                if (syncAudioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(syncAudioService.getPlaylist());
                    // When the service holds another playlist, each item is compared with an empty
                    // item.
                    AudioItem audioItem = playingThis ? syncAudioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(audioItem);
                            if (syncCacheService.isTracked(uri)) {
                                CacheItem cacheItem = syncCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // The file is checked only while storage is available;
                                    // otherwise a pinned item counts as missing and is unpinned.
                                    boolean fileExists = storageReadable && cachedFileExists(syncCacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        syncCacheService.setPinned(uri, false);
                                        doUpdate = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageReadable && cachedFileExists(syncCacheService, cacheItem.fileName);
                                        if (fileExists) {
                                            syncCacheService.setPinned(uri, true);
                                        } else {
                                            syncCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        doUpdate = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote items that are not live streams are handed to the
                                // downloader again while storage is available.
                                if (storageWritable && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        syncCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark is kept only on the track the
                                    // service is playing from this playlist.
                                    if (!playingThis || !currentTrack) {
                                        syncCacheService.setState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }
                            // This runs for the current track even when the cache service does not
                            // track its uri.
                            if (playingThis && currentTrack) {
                                if (syncAudioService.isPlaying()) {
                                    if (syncAudioService.isStreaming()) {
                                        syncCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        syncCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    doUpdate = true;
                                } else if (syncAudioService.isPaused()) {
                                    syncCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pinned and downloaded file checks run.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (syncCacheService.isTracked(uri)) {
                                CacheItem cacheItem = syncCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = storageReadable && cachedFileExists(syncCacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        syncCacheService.setPinned(uri, false);
                                        doUpdate = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageReadable && cachedFileExists(syncCacheService, cacheItem.fileName);
                                        if (fileExists) {
                                            syncCacheService.setPinned(uri, true);
                                        } else {
                                            syncCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        doUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            return doUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean doUpdate) {
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (doUpdate && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
