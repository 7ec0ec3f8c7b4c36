/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * ringtone setting and a track-info dialog from it, by binding to AudioService and
 * AudioCacheService. The playlist comes from one of two places: it is built at once from resource
 * arrays, or, when expandable, it is loaded or expanded by the playlist manager service, which
 * reports back through local broadcasts. The fields playlist, audioService and cacheService hold
 * the shared state: both services are bound in onStart and unbound in onStop, and the four local
 * receivers are registered and unregistered at the same two points. Auto-play requests from the
 * launch intent are acted on by refreshAdapter or by the audio connection, whichever first has
 * both a playlist and a service. Ringtone actions store a pending request, then pass through the
 * write-settings screen and the storage permission prompt before SetRingtoneService is started.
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
 * The activity serves as its own click and context-menu listener; refreshAdapter passes it three
 * times to the PlaylistAdapter constructor, so row taps reach onItemClick and row long-presses
 * reach onCreateItemContextMenu.
 */
public class Podcast_1582146708_ad5d7a902f extends MivorioActivity implements
	    View.OnClickListener,
	    PlaylistListener.ItemClickListener,
	    PlaylistListener.ContextMenuListener,
	    PlaylistAdapter.AdapterClickListener,
	    PlaylistAdapter.AdapterContextListener {

    /**
     * The playlist manager uses this file name for LOAD, EXPAND and SAVE, and buildPlayIntent
     * embeds it in the reload intent, so every path reads and writes the same stored playlist.
     */
    private static final String FILE_NAME = "Podcast_1582146708_ad5d7a902f_playlist.json";
    /**
     * Passed to loadCacheFileIfNotMarked each time the cache service connects and on each onStart.
     * A LOADED broadcast naming this file, or "audio_cache.dat", triggers a cache resync in
     * AudioCacheServiceReceiver.
     */
    private static final String CACHE_FILE = "Podcast_1582146708_ad5d7a902f_cache.dat";

    /**
     * These three codes are used both as runtime-permission request codes and as selectors for the
     * ringtone type. ensureStoragePermissionThenSet and onRequestPermissionsResult switch on them,
     * so they must stay distinct from each other and from REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int REQUEST_STORAGE_PERMISSION_THEN_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_THEN_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_THEN_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * and passes every other result to the base class.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Group ids of the ringtone items in the context menu, starting at Menu.FIRST.
     * onContextItemSelected switches on the group id and reads the track index from the item id,
     * so these values must not collide with the literal groups 4, 6 and 11 to 19.
     */
    private static final int CONTEXT_MENU_RINGTONE = Menu.FIRST;
    private static final int CONTEXT_MENU_NOTIFICATION = Menu.FIRST+1;
    private static final int CONTEXT_MENU_ALARM = Menu.FIRST+2;

    /**
     * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; the same id selects the branch in both callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key under which the selected track index is passed to the episode screen, both from row
     * clicks and from the go-to-current menu action.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Extras added to play intents: the playlist manager's action prefix, and a PendingIntent that
     * reloads FILE_NAME through the manager.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The last status or error text shown in the title view. It is saved in onSaveInstanceState
     * and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * -1 means the accent colour has not been fetched yet; onCreate fills it once, and share-text
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * A ringtone request waiting on a permission prompt. -1 means none is pending. The values are
     * set before any prompt appears and reset to -1 on cancel, on denial, or once the request has
     * been carried out.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Text for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog shows or
     * hides a section depending on whether each one is empty, and they are saved in the instance
     * state so a recreated activity can show the dialog again.
     */
    String trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoTitle, trackInfoArtist, trackInfoDescription;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int reservedFlagA = -536870913;
    private int reservedFlagB = -536870913;
    /**
     * Gate the three ringtone-type actions in onContextItemSelected; while a flag is false,
     * selecting its item does nothing.
     */
    private boolean alarmAllowed = false;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * whether onCreate loads through the service, whether onRestart reloads, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared by showTrackInfo.
     */
    TrackInfoTask gettingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so after recreation
     * onPrepareDialog can start the fetch again.
     */
    AudioItem gettingTrackItem;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private static boolean cacheActionsEnabled = true;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK button and cancel
     * listener clear it, and onCreate uses it to pick a zero maximum age when loading the
     * playlist.
     */
    boolean showingTrackInfo;
    private boolean shareEnabled = true;
    /**
     * Vertical scroll offset of the info dialog's description. It is read from the view at save
     * time and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread,
     * where dialog and view calls are allowed.
     */
    private final Handler uiHandler = new Handler();
    private static final String STATE_KEY_LIST_INDEX = "listIndex";
    /**
     * Remembers a request to show the refresh spinner that was made before the refresh menu item
     * existed; onCreateOptionsMenu replays it once the menu is built.
     */
    private boolean progressActive;
    private Playlist playlist;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private boolean shareMenuVisible = true;
    private MenuItem refreshMenuItem;
    private CacheStatusSource cacheStatus;
    /**
     * URI compared by isDifferentFromLastBad; live streams equal to it skip the stream-status
     * download. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private CacheSyncTask cacheSyncTask;
    /**
     * The binding flags below pair up as bound and bind-requested. onStart checks both before
     * binding, so a service is not bound twice, and onStop checks both before unbinding, so a bind
     * that never connected is still released.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean audioServiceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request to play track 0 once both the playlist and the audio service are available; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state, cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * True from a bindService call on the audio connection until onStop, so onStart does not bind
     * again while a connection is still on its way.
     */
    private boolean audioServiceBindPending = false;
    private int toolbarSwatch;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It takes
     * precedence over autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Attaches the bound AudioService. It reconciles the service's playlist with this screen's
     * playlist, starts a cache sync, and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder's serviceReference yields the service instance, and the result is
            // null-checked before use. The bound flag is set even when the playlist is not ready
            // yet.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            // With no playlist yet, as while an expandable playlist is still loading, nothing is
            // handed over here; the playlist receiver passes the playlist to the service later
            // through syncPlaylistWithService.
            if ((playlist != null) && (audioService != null)) {

                final Playlist playlistFromService = audioService.getPlaylist();

                if ((playlistFromService != null) && (playlistFromService.size() != 0)) {

                    // The service already has a playlist. If it is the same one,
                    // switch to the service's copy and update the adapter to display
                    // the new track icons.
                    if (playlist.isSamePlaylist(playlistFromService)) {

                        // Taking the service's copy means the current index and playback state
                        // shown in the list are the ones the service is actually using.
                        playlist = playlistFromService;
                        // The same player-type value 2 that every play intent in this file carries
                        // is set on the service, which is then marked active for this playlist.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {

                    // AudioService's playlist has not been set yet.
                    // Update the service before it queues up any commands.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Syncing here lets the cache states shown in rows reflect the track the service
                // is now playing. The cache connection also syncs when it connects, because either
                // connection may finish first.
                startCacheSync();
                // autoPlayTrack takes precedence over autoPlayPending. Both are cleared so
                // playback is started only once. As in refreshAdapter, it plays only when the
                // service is stopped, or paused on another playlist.
                final boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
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

            // Rebuilds the menu so that onPrepareOptionsMenu can recompute whether "go to current
            // track" is visible, now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so playTrack can rebind
            // through bindService when it sees the flag is false.
            audioServiceBound = false;
        }
    };

    /**
     * Attaches the bound AudioCacheService. It selects and loads the cache file, links the adapter
     * to the service for per-row cache state, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The current file is set before the load. onStart repeats the same pair of calls when
            // the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked(CACHE_FILE);
            // If the audio service is already playing this playlist, it is marked active again
            // after the cache service returns.
            if (audioService != null) {
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // An adapter exists only after refreshAdapter has run. Without one, the cache service
            // is passed to the adapter constructor later instead.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter is unlinked so its rows stop asking a disconnected service for cache
            // state.
            cacheServiceBound = false;
            cacheStatus = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink; scheduling is left to BlinkTimer.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reads the playback position in milliseconds from the service and mirrors it on the seek bar
     * and time label. It posts itself again one second later only while the service is playing, so
     * once playback stops the updates end until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int elapsed = audioService.getPosition();
                    // -1 means the service has no position. The bar is then given -1 and the label
                    // shows "0:00" rather than a formatted time.
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        setTimeText(TimeFormatter.formatMillis(elapsed));
                    } else {
                        seekBar.setProgress(elapsed);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is a playlist, the manager's action prefix, the title when it is
     * non-empty, and a PendingIntent wrapping the manager's load intent for FILE_NAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String callback) {

        final Intent playIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast_1582146708_ad5d7a902f_PlaylistManager.getActionPrefix());
        if ((callback != null) && !callback.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", callback);
        }
        final Intent loadIntent =
                Podcast_1582146708_ad5d7a902f_PlaylistManager.createLoadIntent(context, FILE_NAME);
        // The load PendingIntent gets a fresh request code from RequestCodes.next(), so it is not
        // merged with an earlier pending intent that has an equal intent and the same code.
        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. The download-and-play action
     * passes a fresh code from RequestCodes.next() for each request, so it gets a new pending
     * intent rather than one whose extras were set earlier.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {

        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the text shared for an item. With a title, it appends the item's artist, album and
     * date in parentheses, separated by commas, then the URI. For example, title "Ep 1", artist
     * "Ann", album "Show" and a date give "Ep 1 (Ann, Show, <abbreviated date>) <uri>". With no
     * title, the URI alone is used. The result is passed through R.string.listening_to.
     */
    private String buildShareText(AudioItem item) {

        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                final String host = item.artist;
                final String userName = item.album;
                final String dateString = item.date;
                final boolean hasHost = (host != null) && (host.length() > 0);
                final boolean hasUserName = (userName != null) && (userName.length() > 0);
                final boolean hasDate = (dateString != null) && (dateString.length() > 0);
                // Parentheses are added only when at least one of artist, album or date is
                // present. With title "Ep 1" and only an album "Show", the text becomes "Ep 1
                // (Show)".
                if (hasHost || hasUserName || hasDate) {
                    title += " (";
                    if (hasHost) {
                        title += host;
                        if (hasUserName) {
                            title += ", " + userName;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted for the
                            // current locale, with abbreviated names and the date shown.
                            Date date = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasUserName) {
                            title += userName;
                            if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                title += ", " + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(dateString);
                            title += DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    result = title + " ";
                }
                result += item.uri;
            } else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request as pending, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setting the tone. When the permission is already held, it applies the tone at once and
     * clears the pending values. Otherwise it prompts, and onRequestPermissionsResult finishes the
     * job using pendingTrackIndex.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK button requests the permission using the stored
                // pendingRequestCode, which still holds requestCode at that point. Its Cancel
                // button or a dismissal drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1582146708_ad5d7a902f.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // deliberate fall-through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code picks the ringtone type; any other code sets nothing, and the
            // pending state is still cleared below.
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_THEN_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_THEN_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_THEN_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load FILE_NAME, passing maxAgeMillis as the MAX_AGE_MILLISECS
     * extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.action.LOAD", null,
                this, Podcast_1582146708_ad5d7a902f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                FILE_NAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Takes the result of an info fetch and shows the info dialog. The fetch references are
     * cleared at once, and the dialog work is posted to uiHandler so it runs on the main thread
     * whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        gettingTrackInfo = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The check against DownloadResult.empty() is by reference. For a real result,
                    // a non-empty song title is added after two line separators; for example, item
                    // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". A
                    // multi-line stream status is also built.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                item.title + sep + sep + result.getSongTitle() : item.title;
                        // A non-zero status picks the online label. Current and unique listeners,
                        // then peak listeners, maximum listeners and bitrate follow, each on its
                        // own line.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections and shows only title, stream status and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the `which` value.
     * Dismissing the dialog without a button runs cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Return true if the given URI is different from the one that last
    // resulted in an HTTP failure.
    private boolean isDifferentFromLastBad(String uri) {
        // A null URI gives false. While lastBadHtml is null, any non-null URI counts as different.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    // Return true if the named file is present in the audio cache.
    private boolean cachedFileExists(String fileName) {
        // The field is copied into a local because CacheSyncTask calls this from a background
        // thread while onStop may set cacheService to null on the main thread. The file counts as
        // present only if a service exists, the name is non-empty, and the path the service gives
        // exists on disk.
        AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system write-settings screen for this app's package, and the result arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which resumes with the storage
     * check. The package URI must match the app's package for the screen to open on this app.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                {
                                    final Intent intent =
                                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                }
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // deliberate fall-through
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hand the given playlist to the audio service, keeping the current track
    // position when the service already plays the same playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist playlistFromService = audioService.getPlaylist();
            // When the service has no playlist yet, the new one is simply handed over, without any
            // index or state reconciliation.
            if (playlistFromService != null) {
                Playlist.ensureInitialized();
                // Reconciliation runs only when the service's playlist differs from the one this
                // screen had. If the service is playing some other playlist altogether, the method
                // returns and the service keeps it.
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first by identity and then by URI. For example, if an inserted
                    // episode moved URI U from index 3 to 4, indexOfUri gives 4.
                    int idx = playlistFromService.getCurrentIndex();
                    if ((idx == -1) || !AudioItem.areSame(playlistFromService.getItem(idx),
                            audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            idx = newPlaylist.indexOf(current);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1, or one that falls outside the new playlist, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The playback state is copied from the service whenever the service held a
                // playlist, so menus built from playlist.playbackState match what the service
                // reports.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies a repeat mode to the service and to the playlist, whichever exist, and stores the
     * mode's name under REPEAT_MODE. commit() writes synchronously. A single Toast instance is
     * reused, and callers passing null or empty text, as the options menu does, get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev5592.app130677.SoundBoardActivity", 0);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            if ((toastText != null) && (toastText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text and shows it in the title view. The view is looked up again after playTrack
     * or onStop has cleared the cached reference.
     */
    private void setStatusText(String status) {

        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Finds the time label on first use and caches it for progressUpdater and POSITION_CHANGED
     * broadcasts.
     */
    private void setTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each call starts a new CacheSyncTask on the default AsyncTask executor and keeps it in
     * cacheSyncTask, which onStop cancels.
     */
    private void startCacheSync() {

        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Starts playback of one track. It moves the playlist cursor, takes the item from the adapter
     * (so without an adapter nothing plays), hands the playlist to the service, and sends the
     * service's play action with the index. If the cache service holds saved progress of 0 or
     * more, it is sent as SEEK_TO; for example, 42000 resumes 42 seconds in, while -1 adds no
     * extra.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                    trackIndex);
            if (cacheService != null) {

                final int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    startIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }

            startService(startIntent);
            // Cleared so the next setStatusText looks up the title view again.
            titleView = null;

            // audioService can still be set after onServiceDisconnected cleared the bound flag;
            // binding again with the play intent restores the connection.
            if (!audioServiceBound) {
                audioServiceBindPending = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks each precondition in turn and shows a long toast for the first one that fails:
     * external storage mounted, a playlist present, a valid index, a track that is not a live
     * stream, and telephony present for the ringtone type. When all pass, it starts
     * SetRingtoneService with the item, the playlist folder and the tone type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem ringtoneItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        final Toast toast = Toast.makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        final Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        final Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
                        startServiceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        startServiceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        startServiceIntent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(startServiceIntent);
                    }
                } else {
                    final Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {

            final Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any value other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * template playlist carrying name, source, shuffle and repeat modes and the episode class is
     * put in the manager's current-playlist slot, and the EXPAND intent carries the four array ids
     * and asks for a save to FILE_NAME afterwards. The refresh spinner runs until a
     * PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1582146708_ad5d7a902f_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Podcast_1582146708_ad5d7a902f/podcast_playlist_17";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        // Taken from the current playlist or service before the new playlist exists, so the user's
        // shuffle choice carries over a refresh; repeat always restarts at OFF.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode =  Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f_Episode";
        Podcast_1582146708_ad5d7a902f_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1582146708_ad5d7a902f_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1582146708_ad5d7a902f_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1582146708_ad5d7a902f_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1582146708_ad5d7a902f_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", FILE_NAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache service, then restores the saved scroll position. If a playlist and the service are
     * both present, it then handles any pending auto-play. When either is missing, the request is
     * left for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast_1582146708_ad5d7a902f));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java's && binds tighter than ||, so the condition reads "stopped, or paused on a
                // different playlist"; a track paused on this same playlist is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused()) && !forThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()) && !forThisPlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, it returns before the flag reset below. autoPlayPending is
                // cleared only after an auto-play case has been handled.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Uses the playlist's shuffle mode first, then the service's mode, and falls back to
     * SEQUENTIAL when neither exists.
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
     * Scrolls to the index that savePlaylistState stored in this activity's private preferences,
     * defaulting to the top (0).
     */
    private void restoreScrollPosition() {

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(STATE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playback state name and current index. commit() writes synchronously, so the values are on
     * disk before onPause returns or a refresh starts. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            final int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = first != RecyclerView.NO_POSITION ? first : 0;
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(STATE_KEY_LIST_INDEX, listIndex);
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
     * True only when the service holds this same playlist. Previous and next then go to the
     * service instead of moving the local cursor, and AudioServiceReceiver ignores broadcasts
     * while it is false.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs an explicit grant only from Android M (API 23) on; older
     * versions report true.
     */
    private boolean canWriteSettings() {

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
     * device without telephony, which makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean result = (telephony == null) ||
				(telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.
                equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists. Otherwise it sets
     * progressActive so that onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request, so a later
     * menu rebuild does not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself goes through the
     * manager's current-playlist slot, which is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.action.SAVE",
                null, this, Podcast_1582146708_ad5d7a902f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", FILE_NAME);
        Podcast_1582146708_ad5d7a902f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored. The episode screen gets the index as an extra and the playlist
     * through the manager's current-playlist slot. CLEAR_TOP reuses an episode screen already in
     * the task, and the launch happens after AdLoader's interstitial step through
     * ActivityLaunchAction.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1582146708_ad5d7a902f_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        Podcast_1582146708_ad5d7a902f_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds a row's context menu. The group id selects the action in onContextItemSelected and
     * the item id carries the track index. Remote items that are not local files and not yet
     * downloaded get download, stream and playback controls based on the cache state. Other items
     * get play, pause, stop, rewind and delete based on the playlist's playback state. Nothing is
     * added beyond the header and share when the cache service is not bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (cacheActionsEnabled) {
                        // Offer downloading unless the item is already queued, downloading,
                        // downloaded or playing.
                        final CacheItem.CacheState state = cacheService.getState(item.uri);
                        // Download is offered only when the item is not already queued,
                        // downloading, downloaded or playing. "Download and play" is further
                        // hidden while the item is streaming.
                        final boolean canDownload = (state != CacheItem.CacheState.QUEUED)
                                && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED)
                                && (state != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheState streamState = cacheService.getState(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if ((streamState != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING)) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // An item counts as current only when the service holds this playlist and the
                    // index is that playlist's current index.
                    final boolean isCurrent = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is shown for a current track that is playing or paused, and rewind is
                    // added if the position is past 0. A track that is not current but has saved
                    // progress above 0 gets only rewind, which clears that progress.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean isCurrent = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    // This branch reads the playback state copied into the playlist instead of
                    // asking the service. Play is hidden only for the current track while Playing,
                    // pause appears for Playing or Preparing, and stop appears unless Stopped.
                    final AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose download is complete.
                    if ((item != null) && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whenever it is enabled, whatever the cache state and even with no
            // cache service bound.
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title reported to analytics, read from the activity-title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1582146708_ad5d7a902f_activity_title);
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
     * Class names of possible parent screens, read from a string-array resource.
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
     * Asks the shared checker, with the key "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a ringtone request after the write-settings screen returns. If access is now
     * granted and both pending values are set, it moves on to the storage-permission step;
     * otherwise it drops the request. The base class receives every result, including this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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
     * Handles the transport buttons. Play hands the playlist to the service and plays its current
     * index, or 0 when there is no playlist. Pause and stop send actions whatever the playlist.
     * Previous and next go to the service when it holds this playlist; otherwise they move the
     * local cursor and redraw, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1582146708_ad5d7a902f");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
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
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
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
                Playlist.ShuffleMode newMode;
                String msg;
                // Toggles between SEQUENTIAL and SHUFFLE on the playlist only; the service is not
                // told here. The toast confirms the new state and reuses the shared Toast
                // instance.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
                // playlist or a null mode, the mode is treated as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context action. The item id is the track index set in onCreateItemContextMenu,
     * and the group id picks the action. An item id of -1, or a group no case handles, goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean result = true;
            Intent i;
            switch (item.getGroupId()) {
                // A ringtone action with its flag set starts either the write-settings step or, if
                // access is already granted, the storage step. The full chain is settings screen,
                // onActivityResult, ensureStoragePermissionThenSet, permission prompt,
                // onRequestPermissionsResult, setRingtone.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(
                                    REQUEST_STORAGE_PERMISSION_THEN_RINGTONE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_PERMISSION_THEN_RINGTONE,
                                    trackIndex);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(
                                    REQUEST_STORAGE_PERMISSION_THEN_NOTIFICATION,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_PERMISSION_THEN_NOTIFICATION,
                                    trackIndex);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(
                                    REQUEST_STORAGE_PERMISSION_THEN_ALARM,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_PERMISSION_THEN_ALARM,
                                    trackIndex);
                        }
                    }
                }
                break;
                // Shares the selected item's text through an implicit ACTION_SEND with type
                // text/plain. A missing playlist or item shows an error toast instead and nothing
                // is sent.
                case 4:
                    if (shareEnabled) {
                        i = null;
                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(trackIndex);
                            if (selItem != null) {
                                String text = buildShareText(selItem);

                                // If the text is empty, the app title will be substituted below.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // actual fetch for gettingTrackItem.
                case 6:
                {
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null) {
                            gettingTrackItem = selItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Cache menu items.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if ((selItem != null) && selItem.isRemote() && !selItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final PendingIntent pi = createPlayPendingIntent(this, playlist,
                                    trackIndex, selItem.title, requestCode);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selItem.uri, false, true, pi);
                                } else {
                                    i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selItem.uri);
                                    i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                                    startService(i);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1582146708_ad5d7a902f");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download without playback, following the same rules as group 11; the intent
                // fallback sets AUTOPLAY to false when the service is not bound.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if ((selItem != null) && selItem.isRemote() && !selItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selItem.uri, false);
                            } else {
                                i = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selItem.uri);
                                i.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                case 13:
                {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null) {
                            cacheService.cancelDownload(selItem.uri);
                        }
                    }
                }
                break;
                // Stream and play both go through playTrack; which one happens for the track is
                // left to the service.
                case 14:
                case 15:
                {
                    playTrack(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1582146708_ad5d7a902f");
                }
                break;
                // Pause applies only to the current track of this playlist in the service; any
                // other row does nothing. The service is marked active before the action is sent.
                case 16:
                {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
                // Stop follows the same rule as pause: it acts only on the service's current track
                // of this playlist.
                case 17:
                {
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
                // Rewind seeks the current track to 0 and also clears its saved progress. For any
                // other track, only the saved progress is cleared, and only when the cache service
                // is bound. The list is redrawn only when something changed. For example, progress
                // 30000 becomes 0, and the next menu for that row no longer offers rewind.
                case 18:
                {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(trackIndex))))) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached copy directly through the bound service, or through a DELETE
                // intent when it is not bound. The DELETED broadcast then shows a toast if the URI
                // is in this playlist.
                case 19:
                {
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selItem.uri);
                            } else {
                                i = new Intent(
                                        "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", selItem.uri);
                                startService(i);
                            }
                        }
                    }
                }
                break;
                // End of cache menu items.
                default:
                {
                    result = super.onContextItemSelected(item);
                }
            }
            return result;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list and layout manager, restores saved state, reads the auto-play extra, and
     * decides where the playlist comes from. An expandable playlist is loaded through the manager,
     * whose broadcast delivers it later. A plain one is built here from the resource arrays and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1582146708_ad5d7a902f_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is fetched only while still unset (-1).
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // True when track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            // Starts true if the dialog was showing; a saved fetch item below also sets it. Either
            // case makes the playlist load use a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restoring the item lets onPrepareDialog start the fetch again when the progress
            // dialog is shown after recreation.
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, not after recreation, so a restored
        // activity does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, the playlist source is chosen
        // here. When it is busy, its broadcast will deliver the playlist, so this only decides
        // whether refresh appears and shows the spinner during an expansion.
        if (!Podcast_1582146708_ad5d7a902f_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1582146708_ad5d7a902f_track_types,
                    R.array.Podcast_1582146708_ad5d7a902f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 gives a maximum age of 86,400,000 ms, one day. While track
                // info is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Non-expandable case: the playlist is built at once from the track file, title,
                // description and type arrays, using the same name and settings as expandPlaylist,
                // and shown through refreshAdapter.
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Podcast_1582146708_ad5d7a902f/podcast_playlist_17";
                Playlist.PlaylistExpander resourceBuilder =
                        playlistBuilder.addTracks(this,
                                R.array.Podcast_1582146708_ad5d7a902f_track_files,
                                R.array.Podcast_1582146708_ad5d7a902f_track_titles,
                                R.array.Podcast_1582146708_ad5d7a902f_track_descriptions,
                                R.array.Podcast_1582146708_ad5d7a902f_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1582146708_ad5d7a902f_track_types,
                        R.array.Podcast_1582146708_ad5d7a902f_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1582146708_ad5d7a902f_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation the activity was created in.
        final Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. The info dialog inflates audio_track_info and keeps the view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clears
     * showingTrackInfo. The indeterminate progress dialog, when cancelled, stops a running fetch
     * and removes itself so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).

                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (gettingTrackInfo != null) {
                            gettingTrackInfo.cancel(true);
                            gettingTrackInfo = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
            {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    /**
     * Builds the options menu. Share is pinned to the toolbar with its icon, or removed when
     * hidden. Refresh is kept only when needRefreshAction is set, in which case its item is stored
     * for the spinner and any deferred spinner request is replayed. The base class's
     * three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (gettingTrackInfo != null) {
            gettingTrackInfo.cancel(true);
            gettingTrackInfo = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu items. A result of false passes the item on to the base class, which
     * also happens after shuffle changes and for any id not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                // Sets only the playlist's shuffle mode and returns false, so the base class also
                // sees the item.
                Playlist.ShuffleMode mode = itemId == R.id.shuffle_mode_on ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                result = false;
            }
            break;

            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_off: {
                // The ALL_TRACKS default is always replaced by the inner switch. The mode is
                // applied with no toast, and only when there is a playlist; otherwise the item
                // goes to the base class.
                Playlist.RepeatMode mode = Playlist.RepeatMode.
                        ALL_TRACKS; // Default to ALL_TRACKS.
                switch (itemId) {
                    case R.id.repeat_mode_all:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_single:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_off:
                        mode = Playlist.RepeatMode.OFF;
                        break;
                }
                if (playlist != null) {
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
            }
            break;

            // Opens the episode screen at the service's current index when the service holds this
            // playlist and has a current track; otherwise a toast says there is none.
            // onPrepareOptionsMenu uses the same test to set the item's visibility.
            case R.id.goto_current_track: {
                boolean gotoCurrent = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int idx = playlist.getCurrentIndex();
                    if (forThisPlaylist && (idx != -1)) {
                        gotoCurrent = true;
                        Intent intent = new Intent(this, Podcast_1582146708_ad5d7a902f_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(Podcast_1582146708_ad5d7a902f.EXTRA_TRACK_INDEX,
                                idx);
                        Podcast_1582146708_ad5d7a902f_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!gotoCurrent) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    final Intent startIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
            }
            break;

            case R.id.preferences: {
                final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
            }
            break;

            // Saves the scroll position and playback state first, then rebuilds the playlist from
            // resources. The spinner stays until the expansion broadcast arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1582146708_ad5d7a902f");
            }
            break;

            case R.id.share: {
                // While the service is active, the shared text is its now-playing text, skipping
                // the "no track" placeholder, followed by the current item's URI. For example, "Ep
                // 5" and URI u give listening_to("Ep 5") followed by " u". Otherwise the text is
                // built from the playlist's current item, and when still empty, the app name is
                // used.
                final boolean playbackActive = (audioService != null) && audioService.isActive();
                String activityTitle = "";
                if (playbackActive) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        activityTitle = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (activityTitle.length() > 0) {
                            activityTitle = activityTitle + " ";
                        }
                        activityTitle += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    activityTitle = buildShareText(playlist.getCurrentItem());
                }

                // If the activityTitle is empty, the app title will be substituted below.
                if (activityTitle.length() == 0) {
                    activityTitle = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, activityTitle);
                startActivity(i);
            }
            break;

         default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saving on every pause means restoreScrollPosition and the stored playback state are up
        // to date even if the process is later killed.
        savePlaylistState();
        retainingConfiguration = false;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. The info dialog shows each of
     * its five sections only when its text is non-empty. The progress dialog starts a fetch suited
     * to the item's type and stores the task in gettingTrackInfo so cancelling can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View heading, detail;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the "no title" string; the other
                    // sections are hidden instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                detail = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider line and text all change together, either VISIBLE
                // with the value or GONE, so no empty heading is left behind. The four sections
                // below follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                detail = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                detail = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                detail = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                detail = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new description has been laid
                            // out, so trackInfoScrollY is applied to the full content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams get their status from a stream-status download, unless the URI
                // equals lastBadHtml; in that case the dialog opens at once with an empty result,
                // showing only the title and description.
                if (item.type.isLiveStream()) {
                    // use shoutcast detection
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackItem = item;
                        final Downloader.DownloadListener sink = new Podcast_1582146708_ad5d7a902fTrackInfoDownloadListener(this, item);
                        final Downloader downloader = new Downloader(sink);
                        gettingTrackInfo = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // attempt to get metadata from the media file
                    gettingTrackItem = item;
                    final TrackInfoTask.Listener sink = new Podcast_1582146708_ad5d7a902fTrackInfoLoadedCallback(this, item);
                    // Assets are opened as file descriptors from the APK, prefixed with the
                    // playlist folder when it is non-empty. For example, folder "audio" and URI
                    // "ep1.mp3" open "audio/ep1.mp3". Any other item is read from its URI by
                    // RemoteInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(sink);
                        gettingTrackInfo = assetTask;
                        try {
                            String path = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            gettingTrackInfo = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(sink);
                        gettingTrackInfo = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, as when the activity is recreated after the fetch ended,
                // the progress dialog is simply removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index, matching the check the action itself makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            boolean goTo = false;
            if ((playlist != null) && (audioService != null)) {
                boolean forThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int idx = playlist.getCurrentIndex();
                if (forThisPlaylist && (idx != -1)) {
                    goTo = true;
                }
            }
            gotoCurrentMenuItem.setVisible(goTo);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. The request code picks the tone type, and a grant
     * applies it to pendingTrackIndex. A denial, or an empty result array (as when the prompt is
     * interrupted), does nothing. The pending values are cleared after every result, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_THEN_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_STORAGE_PERMISSION_THEN_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_STORAGE_PERMISSION_THEN_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reads the manager's stored status when the activity returns.
     * EXPANDED triggers a fresh expansion and SAVED a load with a maximum age of one day; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1582146708_ad5d7a902f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Set when state is retained across a configuration change; onPause clears it.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys (including "LastBad7Html"): the item
     * being fetched, the last bad URI, the info-dialog flags and texts, the spinner, refresh and
     * expandable flags, and the status text. The dialog's scroll offset is taken from its view at
     * this moment, so it reflects how far the user had scrolled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. playerType here
     * comes from PodcastPreferences, while intents to the service always carry 2.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The pending flag prevents a second bind while the first connection has not yet arrived.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            final Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to Service for caching.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound. When it is already
            // bound, only the cache file is selected and loaded again.
            startService(i);
            bindService(i, cacheConnection, BIND_AUTO_CREATE|BIND_IMPORTANT);
        } else if (cacheServiceBound && (cacheService != null)) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked(CACHE_FILE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so each onStart registers exactly one instance.
        if (cacheReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, and unbinds both services. It also unregisters all four receivers and drops
     * cached view references. Every step is guarded, so calling it after a partial onStart is
     * harmless.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1582146708_ad5d7a902f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A connection that was requested but never connected is unbound too, since bindService
        // registered it either way.
        if (audioServiceBound || audioServiceBindPending) {
            unbindService(audioConnection);

            audioServiceBound = false;
            audioServiceBindPending = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // The cache save is requested while cacheService still refers to the bound service, before
        // it is unbound and set to null below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleBackground, int titleTextColor) {
        // -1 means no colour was found, and the last real colour is kept.
        if (titleBackground != -1) {
            toolbarSwatch = titleBackground;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Supplies the layout used for this screen: audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs in the background and reconciles the cache service's records with the playlist. Pinned
     * items whose file is missing, or whose storage is unmounted, are unpinned. Downloaded items
     * are pinned if their file exists and reset to NONE if not. Queued downloads start when
     * downloading is allowed, stale PLAYING or STREAMING entries become STOPPED, and the current
     * item mirrors the service. The result is true when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;
            // The field is copied into a local because onStop may set it to null on the main
            // thread while this loop runs.
            final AudioCacheService cacheService = Podcast_1582146708_ad5d7a902f.this.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                final boolean externalStorageMounted =
                        StorageUtils.isExternalStorageAvailable();
                final boolean wifiConnected =
                        StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean forThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() stands for the
                    // current item, so isSameAs matches no row.
                    AudioItem current = forThisPlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int playlistSize = playlist.size();
                    // The cancellation check runs on each item, so cancelling from onStop stops
                    // the loop within one item.
                    for (int idx = 0; (idx < playlistSize) && !isCancelled(); ++idx) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(externalStorageMounted && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when
                                // StorageUtils.isDownloadAllowed() is true, and only if they are
                                // remote and not live streams.
                                if (wifiConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is reset to STOPPED.
                                    if (!forThisPlaylist || !isCurrent) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the state as it is.
                            if (forThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the pin and download reconciliation runs;
                    // playback states are left as they are.
                    final int playlistSize = playlist.size();
                    for (int idx = 0; (idx < playlistSize) && !isCancelled(); ++idx) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(externalStorageMounted && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService service = cacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only for a task that was not cancelled and reported a change, and only if the
         * list view still exists.
         */
        @Override
        protected void onPostExecute(Boolean redraw) {
            if (!isCancelled() && redraw && (recyclerView != null)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to cache broadcasts. STATUS_CHANGE redraws the list, DELETED shows a toast when the
     * URI is in this playlist, LOADED for one of this screen's cache files resyncs and redraws,
     * and ERROR shows the ERROR_MESSAGE extra as a long toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                        Toast.makeText(Podcast_1582146708_ad5d7a902f.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null) {
                    // These names must match the ones passed to setCurrentFile and
                    // loadCacheFileIfNotMarked; loads of other cache files are ignored.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals(CACHE_FILE)) {

                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if ((uri != null) && (uri.length() > 0)) {
                    Toast.makeText(Podcast_1582146708_ad5d7a902f.this, uri, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service holds this playlist. A state
     * change redraws the row icons, a position change moves the seek bar and time label, and an
     * error message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                final String pbStateStr =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekTo =
                            intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setTimeText(TimeFormatter.formatMillis(seekTo));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                final String msg =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both install the manager's current
     * playlist with repeat reset to OFF, sync it with the service and refresh the list; LOADED
     * also saves it back. NOT_LOADED falls back to expanding from resources, and an
     * ERROR_EXPANDING status only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced, so it compares the service's
                // playlist with the previous one. A service with no playlist also counts as a
                // match.
                boolean forThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the previous playlist's shuffle mode carries over to
                // the loaded one.
                final Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist loadedPlaylist = Podcast_1582146708_ad5d7a902f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (forThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays; the
                // expansion then arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean forThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist loadedPlaylist = Podcast_1582146708_ad5d7a902f_PlaylistManager.getCurrentPlaylist();
                // EXPANDED follows the same steps as LOADED but does not save, because
                // expandPlaylist already asked the manager to save after expanding.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (forThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.Podcast_1582146708_ad5d7a902f.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                        intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send exact constant names.
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
