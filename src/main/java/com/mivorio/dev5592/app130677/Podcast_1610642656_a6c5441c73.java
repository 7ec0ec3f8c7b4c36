/*
 * Shows a podcast's episode list and turns taps, context-menu choices, option-menu choices and
 * player buttons into intents or direct calls on a bound audio playback service and a bound audio
 * cache service. The playlist is either built at once from resource arrays or loaded or expanded
 * by a playlist manager service, whose local broadcasts reach PlaylistManagerReceiver and replace
 * the playlist field. The playlist, audioService and cacheService fields are shared by the service
 * connections, the broadcast receivers and a background CacheSyncTask. onStart binds both services
 * and registers the receivers, and onStop saves state, unbinds and unregisters. A track-info
 * dialog and a two-step permission flow for setting a track as a ringtone, notification or alarm
 * sound are also driven from here.
 */
package com.mivorio.dev5592.app130677;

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
 * The listener interfaces let the playlist adapter and its listener helpers call back into
 * onItemClick for row taps and onCreateItemContextMenu for long presses, so row handling for the
 * list lives in this activity.
 */
public class Podcast_1610642656_a6c5441c73 extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Context menu group ids; the first three double as permission request codes.
     */
    private static final int CONTEXT_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_SET_AS_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * The context-menu group id tells onContextItemSelected which action was picked. Every menu
     * item added here uses the track index as its item id, so the handler reads both values back
     * from the MenuItem.
     */
    private static final int CONTEXT_GET_TRACK_INFO = 6;
    // Downloads.
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ALLOW_STREAMING = 14;
    /**
     * Group ids 15 to 19 drive the in-app player from the context menu; onContextItemSelected
     * passes the item id, which is the track index, to playTrackAt or checks it against the
     * service's current track.
     */
    private static final int CONTEXT_PLAY_TRACK_HERE = 15;
    private static final int CONTEXT_PAUSE_TRACK_HERE = 16;
    private static final int CONTEXT_STOP_TRACK_HERE = 17;
    private static final int CONTEXT_REWIND_TRACK_HERE = 18;
    private static final int CONTEXT_DELETE_TRACK_FILE = 19;
    /**
     * Passed to audioService.setActive when the audio connection adopts or hands over the
     * playlist.
     */
    private static final boolean USE_CACHE_SERVICE = true;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog. They share values
     * with the context-menu group ids, but the two sets of numbers are never compared with each
     * other.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this activity shares it; it gates the download entries in the
     * context menu.
     */
    private static boolean downloadActionsEnabled = true;
    /**
     * Static helper used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last status or error message shown in the title view; saved under "StatusText" and shown
     * again in onCreate after recreation.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver is created and registered once in onStart and unregistered and nulled in
     * onStop; the null checks in onStart stop it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set before bindService so a second onStart does not bind again while the connection is still
     * pending; onStop clears it together with cacheBound.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started sync task, which onStop cancels.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track info dialog state.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState, restored
     * in onCreate and applied after layout in onPrepareDialog.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While non-null it is parcelled as "GettingTrackInfo", so a
     * recreated activity knows a fetch was in progress. showTrackInfo and the cancel path clear
     * it.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by differsFromLastFailure; when they are equal no download
     * is started and an empty result is shown. volatile makes the latest write visible to any
     * thread that reads it.
     */
    volatile String lastFailedHtml;
    /**
     * True when the resource arrays call for the playlist manager to expand the list. It decides
     * whether onCreate loads the saved file, whether onStop saves it and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by the audio connection and by refreshList. When set and the player is idle, track
     * 0 is started, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Views and layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. It is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether the options menu keeps the refresh item.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; cleared by the dialog's OK button
     * and by cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusSource pendingCacheLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means the colour has not been fetched yet; onCreate fills it from AppUtils.
     */
    int accentColor = -1;
    /**
     * Saved context menu permission state.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int seekPositionCache = -536870913;
    private int positionCache = -536870913;
    private boolean serviceBound = false;
    /**
     * Like cacheBindRequested: set by onStart or playTrackAt before binding so the audio service
     * is bound once, and cleared on unbind in onStop.
     */
    private boolean serviceBindRequested = false;
    /**
     * onContextItemSelected ignores the matching set-as-sound action unless its flag is set, and
     * all three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both the share entry added to the context menu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the share option is shown as a toolbar action with an icon or removed from
     * the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each run of blinkUpdater so the time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * A Handler made without a Looper attaches to the thread that builds the activity, which is
     * the main thread, so runnables posted from callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means no
     * auto-play. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Update player controls on service connect.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference get() can return null, so
            // audioService is checked for null below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Without a playlist yet only the options menu is refreshed; PlaylistManagerReceiver
            // hands the playlist to the service once it arrives.
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist is adopted only when it is
                // this same playlist, which keeps its current track and state. A different
                // playlist stays with the service untouched.
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        // Merge the service instance with this one.
                        playlist = savedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(USE_CACHE_SERVICE);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so this activity's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(USE_CACHE_SERVICE);
                }
                startCacheSync();
                // Idle means stopped, or paused on some other playlist. A pause on this playlist
                // is not idle, so auto-play does not override a pause the user chose.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack wins over autoPlayPending. Both are cleared whether or not
                // playback starts, so auto-play is tried at most once per connection.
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
            // Rebuilds the menu so the go-to-current-track item reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Load the cache files and start the cache sync on service connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The same two calls are repeated in onStart when the cache service is already bound,
            // so the shared cache file and this podcast's cache file are both in place each time
            // the activity starts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast_1610642656_a6c5441c73_cache.dat");
            // Reactivates the player when it is already on this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads per-row download state from the cache service; the source is
            // removed again on disconnect and in onStop.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            // Runs the file and state reconciliation now that the cache service is available.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheLoad = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };
    /**
     * Toggles the visibility of the current time view.
     */
    private BlinkTimer blinkUpdater = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setTimeText, so blinking does nothing until the
            // time has been shown once.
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
    /**
     * Updates the seek bar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // getPosition returns -1 when it has no position; the bar is given that value
                    // and the text shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts itself only while the service is playing, so once playback
                        // pauses or stops the loop ends until something posts this runnable again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Android treats pending intents that differ
     * only in extras as the same one, so callers pass a fresh requestCode to keep each track's
     * play intent separate. Used by download-and-play.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String playTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, playTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, the player type, the
     * playlist id when there is a playlist, the playlist manager's action prefix and a non-empty
     * title. A nested pending intent lets the service have the manager load the saved playlist
     * file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String playTitle) {
        Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1610642656_a6c5441c73_PlaylistManager.getActionPrefix());
        if (playTitle != null && !playTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", playTitle);
        }
        Intent loadIntent = Podcast_1610642656_a6c5441c73_PlaylistManager.newLoadIntent(context,
                "Podcast_1610642656_a6c5441c73_playlist.json");
        // The nested load intent also gets its own request code so it is not merged with other
        // pending intents.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return playIntent;
    }

    /**
     * Builds "title (artist, album, date) uri" and drops any empty part. For example, title "Ep 1"
     * with artist "A", no album and date d gives "Ep 1 (A, <d formatted>) <uri>"; a bare title
     * gives "Ep 1 <uri>"; no title gives just the uri. The text is then put into the listening_to
     * string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesis appears only when at least one of artist, album or date is
                // present; the parts keep that order and are separated by ", ".
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            text = text + ", " + formatShareDate(date);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            text = text + formatShareDate(date);
                        }
                    } else {
                        text = text + album;
                        if (hasDate) {
                            text = text + ", " + formatShareDate(date);
                        }
                    }
                    title = text + ")";
                }
                shareText = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The result goes through the listening_to format even when shareText stayed empty.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Parses the stored date text with DateParser and formats it in the device locale as a date
     * with an abbreviated month and no time.
     */
    private String formatShareDate(String dateText) {
        Date date = DateParser.parse(dateText);
        return DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Saves the type and track first so the permission callbacks can carry on with them. If
     * write-external-storage is already granted the sound is set at once and the pending state is
     * cleared. If not, a rationale dialog or a direct request follows, using the type, 1 to 3, as
     * the request code that onRequestPermissionsResult switches on.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            // A type other than the three sound groups does nothing here, but the pending state is
            // still cleared.
            switch (type) {
                case CONTEXT_SET_AS_RINGTONE: {
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_SET_AS_NOTIFICATION: {
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_SET_AS_ALARM: {
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            // Android returns true here after an earlier denial that did not choose "don't ask
            // again", so the user first sees why the permission is needed.
            boolean showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which still holds the
                                // type saved above.
                                ActivityCompat.requestPermissions(Podcast_1610642656_a6c5441c73.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;
                            // Cancel, or any other button, abandons the request so a later
                            // callback finds nothing pending.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(rationale, actionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Podcast_1610642656_a6c5441c73.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load this podcast's saved playlist JSON, limited by
     * maxAgeMillis. PlaylistManagerReceiver is where this activity handles the manager's loaded
     * and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.action.LOAD",
                null, this, Podcast_1610642656_a6c5441c73_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1610642656_a6c5441c73_playlist.json");
        loadIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Information dialog.
     */
    void showTrackInfo(final AudioItem trackToShowInfo, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackToShowInfo, result);
                    // A newly shown info dialog starts scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastFailure(trackToShowInfo.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously, before the toast is shown.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is reused, so quick repeated changes replace its text instead of
                // queuing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and an optional stream result. With a song title
     * "Live" the title becomes the track title, two line separators, then "Live". The shoutcast
     * block lists the status (online when the status is nonzero), listeners, peak, max and
     * bitrate, one per line. Artist, album and year are always cleared, so onPrepareDialog hides
     * those sections.
     */
    private void fillTrackInfo(AudioItem trackToShowInfo, DownloadResult result) {
        // The result is compared by identity with DownloadResult.empty(); that value, like null,
        // counts as having no stream data.
        if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                infoTitle = trackToShowInfo.title + newLine + newLine + result.getSongTitle();
            } else {
                infoTitle = trackToShowInfo.title;
            }
            String statusString;
            if (result.status != 0) {
                statusString = getString(R.string.metadata_status_online);
            } else {
                statusString = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = statusString + newLine
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            infoTitle = trackToShowInfo.title;
            trackInfoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackToShowInfo.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Copies the field to a local because CacheSyncTask calls this off the main thread while
     * onStop may null cacheService. Returns false when the service is unbound or the name is null
     * or empty.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null path gives false, so a live stream with no uri skips the download and shows an empty
     * result.
     */
    private boolean differsFromLastFailure(String path) {
        return path != null && !path.equals(lastFailedHtml);
    }

    /**
     * Formats a player position for the time view by passing it to TimeFormatter.formatMillis.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * From API 23 writing system settings needs the user to allow it on a system screen. OK opens
     * that screen for this package, and onActivityResult checks again and resumes
     * setSoundWithPermission with the saved type and track.
     */
    private void requestWriteSettings(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Carries the service's current track and state over to a newly loaded playlist.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceCurrent = audioService.getPlaylist();
            if (serviceCurrent != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the activity's current one, the new playlist
                // keeps its own index. Otherwise the work goes on only if the service's playlist
                // is the same playlist as the new one; if not, the method returns and the service
                // keeps the other playlist.
                if (!serviceCurrent.matches(playlist)) {
                    if (!serviceCurrent.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = serviceCurrent.getCurrentIndex();
                    // Finds the playing track in the new list. The service playlist's current
                    // index is trusted only if it points at the item the service is playing;
                    // otherwise that item is looked up by equality, then by uri. For example, an
                    // episode that moved from position 3 to 5 is found at 5.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(serviceCurrent.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentAudioFile = audioService.getCurrentItem();
                        if (serviceCurrentAudioFile != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceCurrentAudioFile);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceCurrentAudioFile.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied whichever branch was taken, so menus built from
                // playlist.playbackState follow the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which makes the new one the
            // service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState. The view is found lazily because playTrackAt and
     * onStop null it.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter yields an item and the service is
     * bound. The intent resumes from the cache service's saved progress when that is 0 or more.
     * Without an adapter or service only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackToPlay = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackToPlay = adapter.getItem(trackIndex);
        }
        if (trackToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // Resume from the cached position.
                int seekTo = cacheService.getProgress(trackToPlay.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // Binds with the same play intent if no binding exists yet; the flag stops onStart
            // from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone. Each failure shows a toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem trackToSetAsSound = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackToSetAsSound = playlist.getItem(trackIndex);
                }
                if (trackToSetAsSound != null) {
                    if (trackToSetAsSound.type.isLiveStream()) {
                        String description = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", trackToSetAsSound);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = Podcast_1610642656_a6c5441c73.this.getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException; this class only passes those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int descriptionId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:{
                descriptionId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:{
                descriptionId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:{
                descriptionId = R.string.alarm_sound;
                break;
            }
            default:{
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        String description = getString(descriptionId);
        return description;
    }

    /**
     * "Podcast" lowercased plus "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist descriptor (name, manual source, repeat off, episode activity,
     * current shuffle mode) as the manager's current playlist. It then asks the manager to fill it
     * from the four resource arrays and save it to the JSON file, and starts the refresh
     * animation, which the receiver stops on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1610642656_a6c5441c73_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast_1610642656_a6c5441c73/podcast_playlist_109";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // Read before any new playlist replaces the field, so the current shuffle mode is kept.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73_Episode";
        Podcast_1610642656_a6c5441c73_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1610642656_a6c5441c73_track_files);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1610642656_a6c5441c73_track_titles);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1610642656_a6c5441c73_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1610642656_a6c5441c73_track_types);
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1610642656_a6c5441c73_playlist.json");
        expandIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its listeners and the row layout;
     * later calls swap in the current playlist and cache source. The scroll position is restored,
     * then any pending auto-play runs as in the audio connection. Without a bound service the
     * auto-play fields stay set for the connection to use.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1610642656_a6c5441c73));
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
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist's mode comes first, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Reads the first-visible row saved by saveListState, with 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Saves the first fully visible row, with -1 mapped to 0 when no row is fully visible (an
     * empty list, or a row taller than the screen). It also saves the playlist's playback state
     * name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Each call starts a new task; only the latest is kept in cacheTask for onStop to cancel.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view is expanded at once. Without it,
     * progressActive is set so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressActive = startLater;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Publishes the current playlist in the manager's static slot, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.action.SAVE",
                null, this, Podcast_1610642656_a6c5441c73_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1610642656_a6c5441c73_playlist.json");
        Podcast_1610642656_a6c5441c73_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indexes are ignored. The episode screen gets the index, and the playlist is shared
     * through the manager's static slot. CLEAR_TOP brings back an existing episode screen instead
     * of stacking a new one. The launch is handed to AdLoader.showInterstitial as an
     * ActivityLaunchAction.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent episodeActivityIntent = new Intent(this, Podcast_1610642656_a6c5441c73_Episode.class);
        episodeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeActivityIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1610642656_a6c5441c73_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, episodeActivityIntent));
    }

    /**
     * Each entry uses its action as the group and the track index as the item id. Without a bound
     * cache service only the header and share are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem trackToShowInfo = playlist.getItem(trackIndex);
        if (trackToShowInfo != null) {
            menu.setHeaderTitle(trackToShowInfo.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // Download-related entries apply only to remote items that are not local files and are
            // not yet downloaded; other items get the play, pause, stop, rewind and delete branch.
            boolean downloadAvailable = trackToShowInfo != null && trackToShowInfo.isRemote()
                    && !trackToShowInfo.isLocalFile() && !cacheService.isDownloaded(trackToShowInfo.uri);
            if (downloadAvailable) {
                if (downloadActionsEnabled) {
                    CacheItem.CacheState downloadState = cacheService.getState(trackToShowInfo.uri);
                    // A track that is streaming can still be downloaded, but "download and play"
                    // is hidden because it is already playing from the stream.
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(trackToShowInfo.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_DOWNLOAD_TRACK, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel.
                boolean downloading = cacheService.getState(trackToShowInfo.uri) == CacheItem.CacheState.DOWNLOADING;
                if (downloading) {
                    menu.add(CONTEXT_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                // Stream.
                CacheItem.CacheState streamState = cacheService.getState(trackToShowInfo.uri);
                // Streaming is offered unless the track is streaming, downloading, downloaded or
                // playing, so a queued track still gets it.
                boolean canAllowStreaming = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canAllowStreaming) {
                    menu.add(CONTEXT_ALLOW_STREAMING, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // Playable means this row is the current track of the playlist the service holds;
                // only then do pause, stop and rewind act on the live player.
                boolean isPlayable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                // Pause.
                if (isPlayable && audioService.isPlaying()) {
                    menu.add(CONTEXT_PAUSE_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop.
                if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_STOP_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_REWIND_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackToShowInfo.uri) > 0) {
                    menu.add(CONTEXT_REWIND_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Play in-app.
                boolean isPlayable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                // This branch goes by the playlist's copied playbackState, while the download
                // branch above asks the service directly.
                AudioService.PlaybackState playState = playlist.playbackState;
                if (!isPlayable || playState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_PLAY_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isPlayable) {
                    if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_PAUSE_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_STOP_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_REWIND_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackToShowInfo.uri) > 0) {
                    menu.add(CONTEXT_REWIND_TRACK_HERE, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache service reports the file as downloaded.
                if (trackToShowInfo != null && cacheService.isDownloaded(trackToShowInfo.uri)) {
                    menu.add(CONTEXT_DELETE_TRACK_FILE, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1610642656_a6c5441c73_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen returns no useful result code, so permission is checked again. If
     * it is granted and a request is pending, the flow moves on to the storage-permission step;
     * otherwise the pending state is cleared. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop need a bound service. Previous and
     * next go to the service when it holds this playlist; otherwise they only move the local
     * cursor and redraw the list.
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
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1610642656_a6c5441c73");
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
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            String message;
            // Only the playlist's mode changes here; getShuffleMode reads it back on the next tap.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, and a missing mode
            // counts as OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items whose id is -1 are not track entries and go to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only stores the item and shows the progress dialog; onPrepareDialog starts the actual
        // fetch for it.
        if (groupId == CONTEXT_GET_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch (groupId) {
            case CONTEXT_SET_AS_RINGTONE:
                // Setting a sound takes up to two steps: the write-settings grant on API 23 and
                // later, then the storage permission, then setTrackAsSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_SET_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_SET_AS_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_SET_AS_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_SET_AS_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_SET_AS_ALARM, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_SET_AS_ALARM, itemId);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String textToShare = buildShareText(selectedItem);
                            // Falls back to a listening_to text built from the app name when no
                            // share text came out.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
            // The cache service receives a pending play intent for this track along with the
            // download request. When the service is not bound, the same request goes by
            // startService with AUTOPLAY extras.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code for each request keeps pending play intents for
                        // different tracks apart.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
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
            case CONTEXT_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(selectedItem.uri, false);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CONTEXT_ALLOW_STREAMING:
            // Allowing streaming and playing here both start playback of the track.
            case CONTEXT_PLAY_TRACK_HERE:
                playTrackAt(itemId);
                logPlay = true;
                break;
            case CONTEXT_PAUSE_TRACK_HERE:
                // Pause and stop act only on the service's current track of this playlist, the
                // same test the menu used when it offered them.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_STOP_TRACK_HERE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds the live player to 0 when the track is current, and resets the cached
            // progress either way; the list is redrawn so rows show the reset.
            case CONTEXT_REWIND_TRACK_HERE:
                if (audioService != null && playlist != null) {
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
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_TRACK_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to super and skip the play analytics below.
                return super.onContextItemSelected(item);
        }
        // Only download-and-play, play and allow-streaming set logPlay.
        if (logPlay) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast_1610642656_a6c5441c73");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the info dialog was showing or an info fetch was in progress before
        // recreation.
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1610642656_a6c5441c73_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // file, and any other playlist is built right away from the resource arrays.
        if (!Podcast_1610642656_a6c5441c73_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1610642656_a6c5441c73_track_types,
                    R.array.Podcast_1610642656_a6c5441c73_track_files);
            if (playlistExpandable) {
                long maxAgeMillis;
                needRefresh = true;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; 0 is passed instead when an
                    // info dialog is being restored.
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Built synchronously, so the list is shown at once and no manager broadcast is
                // needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast_1610642656_a6c5441c73/podcast_playlist_109";
                builder = builder.addTracks(this, R.array.Podcast_1610642656_a6c5441c73_track_files,
                        R.array.Podcast_1610642656_a6c5441c73_track_titles,
                        R.array.Podcast_1610642656_a6c5441c73_track_descriptions,
                        R.array.Podcast_1610642656_a6c5441c73_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. The
            // expandable flag is worked out again only on a fresh start; after recreation the
            // bundle value stands.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1610642656_a6c5441c73_track_types,
                        R.array.Podcast_1610642656_a6c5441c73_track_files);
            }
            // Shows the refresh progress for an expansion that is still running.
            if (Podcast_1610642656_a6c5441c73_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdWrapper);
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog
     * inflates infoView, and its OK and cancel both clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only when a fetch task exists; removing the dialog
                        // makes the next showDialog build a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including after recreation. For the info dialog, each section
     * (artist, album, year, shoutcast, description) shows its heading, line and text when its
     * string is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && infoView != null) {
                    TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                    View artisLineView = infoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artisLineView != null) {
                            artisLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artisLineView != null) {
                            artisLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = infoView.findViewById(R.id.album_heading);
                    View albumLineView = infoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = infoView.findViewById(R.id.year_heading);
                    View yearLineView = infoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog is laid out;
                                // before layout the view has no height to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts a fetch for trackInfoItem. A live stream is downloaded unless its uri matches
            // the last failure, in which case an empty result is shown. An asset is opened by
            // path. Anything else goes to RemoteInfoTask. With no item, a toast appears and the
            // dialog is removed.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackToShowInfo = trackInfoItem;
                if (trackToShowInfo != null) {
                    if (trackToShowInfo.type.isLiveStream()) {
                        if (differsFromLastFailure(trackToShowInfo.uri)) {
                            trackInfoItem = trackToShowInfo;
                            Downloader.DownloadListener listener = new Podcast_1610642656_a6c5441c73TrackInfoDownloadListener(this, trackToShowInfo);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{trackToShowInfo.uri});
                            return;
                        }
                        showTrackInfo(trackToShowInfo, DownloadResult.empty());
                        return;
                    }
                    trackInfoItem = trackToShowInfo;
                    TrackInfoTask.Listener listener = new Podcast_1610642656_a6c5441c73TrackInfoLoadedCallback(this, trackToShowInfo);
                    if (trackToShowInfo.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = trackToShowInfo.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder becomes a path prefix; for example,
                            // folder "eps" and uri "a.mp3" give "eps/a.mp3".
                            String trackPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                // The removal is posted so it runs after this preparation has
                                // finished instead of inside it.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast_1610642656_a6c5441c73.this, R.string.bad_localfile_metadata, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackToShowInfo.uri});
                    return;
                }
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast_1610642656_a6c5441c73.this, R.string.error_could_not_get_file_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * The share item is either forced into the toolbar with an icon or removed. The refresh item
     * is kept only when needRefresh is set, and an animation requested earlier starts once the
     * item exists.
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdWrapper);
    }

    /**
     * Cancels an info fetch still running and drops the service reference so later callbacks see
     * no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Opens the episode screen only when the service holds this playlist and it has a current
        // index; otherwise a toast says there is no current track.
        if (id == R.id.goto_current_track) {
            boolean validItem = false;
            Intent episodeActivityIntent = null;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaying && (trackIndex != -1)) {
                    validItem = true;
                    episodeActivityIntent = new Intent(this, Podcast_1610642656_a6c5441c73_Episode.class);
                    episodeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeActivityIntent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast_1610642656_a6c5441c73_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (!validItem) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                startActivity(episodeActivityIntent);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            if (playlist != null) {
                playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else if (id == R.id.shuffle_mode_on) {
            if (playlist != null) {
                playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.preferences) {
            Intent prefsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefsIntent);
            handled = true;
        } else if (id == R.id.share) {
            // While the service is active, the share text is the now-playing text (unless it is
            // the no_track placeholder) followed by the current item's uri. Otherwise it is built
            // from the playlist's current item, and an empty result falls back to the app name.
            String textToShare = "";
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                    textToShare = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentAudioItem = audioService.getCurrentItem();
                if (currentAudioItem != null) {
                    if (textToShare.length() > 0) {
                        textToShare += " ";
                    }
                    textToShare += currentAudioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem selectedAudioItem = playlist.getCurrentItem();
                textToShare = buildShareText(selectedAudioItem);
            }
            if (textToShare.length() == 0) {
                textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so refreshList can restore it after the expanded
            // playlist arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast_1610642656_a6c5441c73");
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and playback state are saved before the
        // activity can be stopped or killed.
        saveListState();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist and
        // the playlist has a current index.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean playerBusy = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaying && (trackIndex != -1)) {
                    playerBusy = true;
                }
            }
            currentTrackItem.setVisible(playerBusy);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the stopped state: an EXPANDED status triggers a new expansion, a SAVED
        // status reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1610642656_a6c5441c73_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the sound-type groups 1 to 3; on a grant the saved track is set.
        // The pending state is cleared afterwards whatever the answer.
        switch (requestCode) {
            case CONTEXT_SET_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_AS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_AS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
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
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is not saved.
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
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, and starts and binds the cache service, each only if not already
     * bound or pending. Each of the four local receivers is registered once. onStop undoes all of
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked("Podcast_1610642656_a6c5441c73_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheServiceFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistServiceFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistServiceFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast_1610642656_a6c5441c73_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // Called before cacheService is nulled below, so it receives the bound instance, or null
        // if the service never connected.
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        // -1 means no swatch, which keeps the previous toolbar colour.
        if (swatch != -1) {
            this.toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's result broadcasts; it matches the set and error actions but
     * does nothing for either.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so the new list can be handed over below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist has its repeat mode reset to OFF and keeps the shuffle mode
                // read before the swap.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1610642656_a6c5441c73_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    // The loaded list is saved again here. The expanded branch below does not save
                    // because the expand request already asked the manager to save afterwards.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1610642656_a6c5441c73_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast_1610642656_a6c5441c73.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Redraws the list on status changes and when one of this screen's two cache files finishes
     * loading, and resyncs in the second case. It also shows a toast when a deleted file belongs
     * to this playlist and for cache errors that carry a message.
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
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(url);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast_1610642656_a6c5441c73.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1610642656_a6c5441c73_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (err != null && err.length() > 0) {
                    Toast.makeText(Podcast_1610642656_a6c5441c73.this, err, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Responds to player broadcasts for this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, so position updates are dropped while stopped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title view through setStatusText, which also
                // keeps them for the saved state.
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache states of the playlist's tracks with the files on storage and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean foundChange = false;
            // A local copy of the field, because this runs on an AsyncTask worker thread while
            // onStop can null the field on the main thread.
            final AudioCacheService cacheService = Podcast_1610642656_a6c5441c73.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean cachedDownloadsPlayable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not on this playlist, a placeholder item is used as the
                    // current track.
                    AudioItem currentTrackFile = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfTracks = playlist.size();
                    for (int trackIndex = 0; trackIndex < numberOfTracks && !isCancelled(); ++trackIndex) {
                        AudioItem trackSource = playlist.getItem(trackIndex);
                        if (trackSource != null) {
                            String url = trackSource.uri;
                            boolean currentTrack = trackSource.isSameAs(currentTrackFile);
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A pinned entry is unpinned when storage is missing or its file
                                // is gone. An unpinned DOWNLOADED entry is pinned when its file
                                // exists and reset to NONE when it does not.
                                if (cacheItem.pinned) {
                                    // See if deleted.
                                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(url, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    foundChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads of remote, non-live tracks are restarted when
                                // downloading is allowed. PLAYING or STREAMING marks on any track
                                // the service is not playing are reset to STOPPED.
                                if (cachedDownloadsPlayable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackSource.isRemote() && !trackSource.type.isLiveStream()) {
                                        cacheService.download(trackSource.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !currentTrack)) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    foundChange = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if (isPlaying && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    foundChange = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    foundChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and pin checks run; continue skips
                    // entries that need no change, so foundChange reports real updates only.
                    int numberOfTracks = playlist.size();
                    for (int trackIndex = 0; trackIndex < numberOfTracks && !isCancelled(); ++trackIndex) {
                        AudioItem trackSource = playlist.getItem(trackIndex);
                        if (trackSource != null) {
                            String url = trackSource.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // See if deleted.
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                foundChange = true;
                            }
                        }
                    }
                }
            }
            return foundChange;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
