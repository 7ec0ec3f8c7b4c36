/*
 * Shows a podcast episode list and drives playback and downloads for it through two bound
 * services: AudioService plays tracks, and AudioCacheService tracks per-episode download state and
 * resume positions. The playlist is either built at once from resource arrays or loaded and
 * expanded by Podcast742_PlaylistManager, whose results come back as local broadcasts. onStart
 * binds both services and registers four receivers, and onStop reverses all of it, so any service
 * reference may be null outside that window. When the player connects, the activity adopts the
 * service's playlist if it is the same one, or else hands over its own, then runs a CacheSyncTask
 * to bring cache states in line. Setting a ringtone first asks for write-settings access and then
 * for storage access, keeping the pending action in fields until each result arrives.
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
 * The activity receives row clicks and context-menu requests from both the playlist listener and
 * the adapter interfaces, and button clicks through View.OnClickListener; onCreate, onStart and
 * onStop carry the lifecycle wiring.
 */
public class Podcast742 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {
    /**
     * Passed as the label of every Analytics.trackEvent call in this class, together with
     * EVENT_CATEGORY and one of the two event types below.
     */
    private static final String TAG = "Podcast742";

    private static final String EVENT_CATEGORY = "Podcast";
    private static final String EVENT_TYPE_PLAY = "Play";
    private static final String EVENT_TYPE_REFRESH = "Refresh";

    /**
     * Keys in the activity's private preferences that saveListState writes; restoreListScroll
     * reads back only the list index, and falls back to position 0 when none was stored.
     */
    private static final String STATE_PREF_LIST_INDEX = "listIndex";
    private static final String STATE_PREF_PLAYBACK_STATE = "playerState";
    private static final String STATE_PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys that carry the track-info dialog, its pending lookup and its scroll offset
     * across recreation; onSaveInstanceState writes them and onCreate reads them.
     */
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_PENDING_ITEM = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle keys for the refresh-indicator state, the expandability flag and the status line,
     * which are likewise saved and restored across recreation.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Written into AudioService.playerType and into every PLAYER_TYPE extra that this class sends,
     * so every play request made here carries the same player type.
     */
    private static final int DEFAULT_PLAYER_TYPE = 2;

    /**
     * The saved playlist file, shared by load, expand and save requests and by the reload intent
     * that is built into play intents.
     */
    private static final String PLAYLIST_FILENAME = "Podcast742_playlist.json";
    /**
     * Loaded into the cache service on connect and in onStart; a LOADED broadcast for this name,
     * or for "audio_cache.dat", triggers a new cache sync.
     */
    private static final String CACHE_FILENAME = "Podcast742_cache.dat";

    /**
     * Managed-dialog ids that pass through showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids. Each item is added with the action as its group id and the track
     * index as its item id, so onContextItemSelected switches on the group and takes the index
     * from getItemId. The first three also serve as runtime-permission request codes, which is why
     * onRequestPermissionsResult switches on them.
     */
    private static final int LIST_CONTEXT_MENU_RINGTONE = 1;
    private static final int LIST_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int LIST_CONTEXT_MENU_ALARM = 3;
    private static final int LIST_CONTEXT_MENU_SHARE_TRACK = 4;

    private static final int LIST_CONTEXT_MENU_INFO = 6;

    private static final int LIST_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int LIST_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int LIST_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int LIST_CONTEXT_MENU_STREAM = 14;
    private static final int LIST_CONTEXT_MENU_PLAY = 15;
    private static final int LIST_CONTEXT_MENU_PAUSE = 16;
    private static final int LIST_CONTEXT_MENU_STOP = 17;
    private static final int LIST_CONTEXT_MENU_REWIND = 18;
    private static final int LIST_CONTEXT_MENU_DELETE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it and then
     * continues to the storage-permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS_ACCESS = 50;

    /**
     * Controls whether the download entries can appear in the context menu; the stream, cancel and
     * rewind entries do not depend on it.
     */
    private static boolean downloadsEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getAccentColor; it is then passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int listArtId = -1;
    /**
     * A ringtone action waiting for a permission result: a menu group id and the track index. -1
     * in both means nothing is pending, and every refusal or cancel path puts both back to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionIndex = -1;

    /**
     * True while the track-info dialog is meant to be shown; both ways of dismissing it set it to
     * false, and it is kept across recreation so the dialog contents can be refilled.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by isNewBadHtml before the stream info is downloaded; it
     * is restored in onCreate and saved in onSaveInstanceState under its own key.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info the progress dialog is fetching. A non-null value at creation makes
     * onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as a result is handed on.
     */
    TrackInfoTask pendingTask;

    /**
     * Contents of the track-info dialog. onPrepareDialog hides the section of each field that is
     * null or empty, and every field is kept across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and applied
     * again after layout in onPrepareDialog.
     */
    int infoScrollY;

    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View infoView;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * All four receivers are registered with this local broadcast manager in onStart and removed
     * from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The last error or status line set through setStatusText; it is kept across recreation and
     * shown again in onCreate.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Overwritten in every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused for the shuffle and repeat messages, so repeated taps change its
     * text instead of stacking new toasts.
     */
    private Toast toast = null;

    private int unsetPositionA = -536870913;
    private int unsetPositionB = -536870913;

    /**
     * The binding flag is set before bindService so that onStart does not bind twice while a
     * connection is on its way, and onStop unbinds when either flag is set, because every
     * bindService must be matched by unbindService even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Same two-flag scheme as serviceBound and serviceBinding, here for the cache service
     * connection.
     */
    private boolean cacheBound = false;
    private boolean cacheBinding = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The task most recently started by startCacheSync; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStatusSource cacheFilter;

    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the manager service, instead of one built at once in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Requests playback of track 0 once a service connection and a playlist both exist; it is
     * checked after autoPlayTrack, and cleared when it fires.
     */
    private boolean pendingAutoPlay;
    private boolean retaining;
    /**
     * The ringtone, notification and alarm menu actions go ahead only when the matching flag is
     * true.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Keeps the refresh item in the options menu; when it is false, onCreateOptionsMenu removes
     * the item and refreshItem stays null.
     */
    private boolean needRefresh;

    /**
     * Records that the refresh indicator should be running. When the menu does not exist yet,
     * updateRefreshIndicator only sets this flag, and onCreateOptionsMenu expands the action view
     * once the menu is built.
     */
    private boolean progressActive;
    private MenuItem refreshItem;
    /**
     * The playlist shown in the list. It is replaced by the service's copy when that copy is the
     * same playlist, and by the manager's result when a load or expand finishes.
     */
    private Playlist playlist;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Toggled on every blink tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to
     * it, including those posted from info-task callbacks, runs on the UI thread where dialogs may
     * be shown.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A track index from the launching intent's AutoPlayTrack extra, read only on first creation;
     * -1 means none. The service connection or refreshAdapter uses it once and then resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service connection. On connect it settles which playlist object is authoritative,
     * syncs cache states and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get service reference
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service object and get() returns it; the null
            // check below covers a reference that has already been cleared.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            isLoggingEnabled();
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty copy of the same playlist, the
                // activity adopts it, so the list shows the service's current index and state.
                // When the service holds nothing, it is given this playlist instead. A different
                // non-empty playlist in the service is left in place.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                        audioService.setActive(isCacheSupported());
                        isCacheSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = DEFAULT_PLAYER_TYPE;
                    audioService.setActive(isCacheSupported());
                }
                isCacheSupported();
                startCacheSync();
                // Auto-play goes ahead only when it would not cut into other playback: the service
                // is stopped, or it is paused on another playlist. For example, a service paused
                // on this same playlist leaves the user's paused track alone.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent takes priority over pendingAutoPlay. Both are
                // cleared whether or not playback started, so auto-play is tried at most once per
                // request.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (serviceIdle) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            // Redraws the options menu so that the go-to-current-track item is checked again
            // against the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it selects and loads the cache files, gives the adapter
     * the cache as its status source and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get service reference
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The current file is set before the load call, so that loading CACHE_FILENAME happens
            // with "audio_cache.dat" already selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
            isCacheSupported();
            // The audio service is marked active only when it is playing this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter loses its status source, so rows stop asking a service
            // that is gone.
            cacheBound = false;
            cacheFilter = null;
            isCacheSupported();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each tick flips blinkVisible after applying the current value, so the time view toggles
     * between shown and hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Draws the playback position on the seek bar and the time label. getPosition() returning -1
     * means there is no position, so the label reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatPosition(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The update reschedules itself every 1000 ms only while the service is
                    // playing, so it stops by itself after a pause or a stop.
                    if (audioService.isPlaying()) {
                        // Not finished, schedule again
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Download-and-play hands this to the cache
     * service so that playback of the chosen index can be started later. Callers take the request
     * code from RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index, String title,
                                              int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService that carries the track index, the player
     * type, the playlist id when there is a playlist, and the manager's prefix. The optional title
     * is added only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast742_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        // Embeds a second PendingIntent that starts a playlist load from PLAYLIST_FILENAME. It
        // gets a fresh request code because Android ignores extras when matching PendingIntents,
        // so reusing a code for an equal intent would hand back an earlier instance.
        Intent loadIntent = Podcast742_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPlaylistPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return intent;
    }

    /**
     * Builds share text for one item. With a title, any of album, artist and date go in
     * parentheses, joined by commas, followed by the uri. Without a title, only the uri is used,
     * and with neither the text is empty. Example: title "Ep 1", album "Show", artist "Host", no
     * date gives "Ep 1 (Show, Host) " followed by the uri, which then fills the listening_to
     * format.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemtitle = item.title;
            if (itemtitle != null && itemtitle.length() > 0) {
                String itemalbum = item.album;
                String itemartist = item.artist;
                String itemdate = item.date;
                boolean hasAlbum = itemalbum != null && itemalbum.length() > 0;
                boolean hasArtist = itemartist != null && itemartist.length() > 0;
                boolean hasDate = itemdate != null && itemdate.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    itemtitle += " (";
                    if (hasAlbum) {
                        itemtitle += itemalbum;
                        if (hasArtist) {
                            itemtitle += ", " + itemartist;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown abbreviated, date
                            // only; the artist-only and date-only branches below format it the
                            // same way.
                            Date d = DateParser.parse(itemdate);
                            itemtitle +=
                                    ", "
                                            + DateUtils.formatDateTime(
                                            this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        itemtitle += itemartist;
                        if (hasDate) {
                            Date d = DateParser.parse(itemdate);
                            itemtitle +=
                                    ", "
                                            + DateUtils.formatDateTime(
                                            this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(itemdate);
                        itemtitle += DateUtils.formatDateTime(
                                this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemtitle += ")";
                }
                if (itemtitle.length() > 0) {
                    itemtitle += " ";
                }
                itemtitle += item.uri;
                title = itemtitle;
            } else {
                String itemurl = item.uri;
                if (itemurl != null && itemurl.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // Always wraps the result in the listening_to string resource, even when the result is
        // empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Second permission step for ringtone actions, run once write-settings access exists. It
     * stores the request and then either applies the sound at once, or requests storage permission
     * with requestType as the request code, so that onRequestPermissionsResult can tell which
     * sound type was asked for.
     */
    private void applyWithStorageAccess(int requestType, int index) {
        pendingPermissionGroup = requestType;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast742.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    // Declining clears the pending request, so a later permission
                                    // result cannot act on a stale index.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // With the permission already granted, the sound is set at once.
            switch (requestType) {
                // pendingPermissionIndex equals index here, because both were stored at the top of
                // this method.
                case LIST_CONTEXT_MENU_RINGTONE: {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case LIST_CONTEXT_MENU_NOTIFICATION: {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case LIST_CONTEXT_MENU_ALARM: {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clears the request after applying it, so a later result cannot run it a second time.
            pendingPermissionGroup = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the max age in
     * milliseconds. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second one makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.LOAD",
                null, this, Podcast742_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Clears the pending lookup right away, then posts the dialog work to the main handler so it
     * runs on the UI thread. There it removes the progress dialog, fills the fields from the
     * result, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, result);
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
     * in a separate preferences file, and shows a toast only for a non-empty message. The
     * options-menu items pass null, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so the stored mode is on disk before the toast is
                // shown.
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
     * Fills the dialog fields from a stream-status download. A result other than null or the
     * DownloadResult.empty() instance adds the song title after a blank line and builds a
     * multi-line status block: online or offline, listeners, peak, max and bitrate. Artist, album
     * and year are always cleared, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackTitle = result.getSongTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + result.getSongTitle()
                    : item.title;
            // A status of 0 counts as offline; any other value counts as online.
            shoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineBreak + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + lineBreak + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + lineBreak + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows a rationale with OK and Cancel that share one click handler, which tells them apart by
     * the button constant. The cancel listener covers dismissal by back press or by touching
     * outside.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener handler,
                                         DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Copies the field into a local first, because CacheSyncTask calls this from a background
     * thread and onStop can set the field to null in between. Returns false for a missing service
     * or for a null or empty path.
     */
    private boolean isCachedFileExists(String path) {
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Converts a seek position to display text through TimeFormatter.formatMillis.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * First permission step for ringtone actions when the app cannot yet write system settings. It
     * stores the request and explains it; OK opens the system write-settings screen for this
     * package, and onActivityResult then goes on to the storage step.
     */
    private void requestWriteSettingsAccess(int requestType, int index) {
        pendingPermissionGroup = requestType;
        pendingPermissionIndex = index;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission request popup for this app
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_ACCESS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    // Keeps the loaded playlist in step with the one the audio service is playing
    private void syncWithServicePlaylist(Playlist loaded) {
        // When the service holds a playlist that no longer matches the field but is the same as
        // the loaded one, the loaded copy takes over the service's position. If the service's
        // current index no longer points at the item it is playing, that item is looked up in the
        // loaded list, first by identity and then by uri. An index of -1 or an invalid index
        // leaves the loaded list's position unchanged.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        // Another playlist is playing, so the service's playlist and position are
                        // left as they are.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, matching or
                // not, so the context menu reads the service's real state.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Reached with no playlist in the service, or after the sync above; in both cases the
            // service is given the loaded copy.
            audioService.setPlaylist(loaded);
            audioService.playerType = DEFAULT_PLAYER_TYPE;
        }
    }

    /**
     * Looks up the title view only on first use and keeps it; onStop and playTrackAt set the
     * cached view to null, so the next call finds it again.
     */
    private void setStatusText(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Moves the playlist cursor, then starts playback only when the adapter has an item at that
     * index and the service is bound. A resume position of 0 or more saved by the cache service is
     * sent as SEEK_TO; a negative value means none and is left out.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = DEFAULT_PLAYER_TYPE;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                }
            }

            // Starting the service, as well as binding it, keeps playback running after the
            // activity unbinds in onStop.
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding also sets serviceBinding, so that onStart does not issue a second bind
                // before the connection arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony when the type is the ringtone. Notification and alarm sounds need no telephony.
     * Each failure shows its own toast; otherwise the item, folder and type go to
     * SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCacheSupported() {
        return true;
    }

    /**
     * Returns OFF when there is no playlist or it has no mode; the playlist receiver uses this to
     * keep the user's setting when it swaps playlists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers in this class pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static boolean autoPlaysOnLoad() {
        return false;
    }

    /**
     * Lowercases the category and adds a suffix, giving "podcast_event".
     */
    private static String getEventKey() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist shell with the manager through its static setter before starting EXPAND
     * with the four resource arrays. The manager also saves to PLAYLIST_FILENAME once it has
     * expanded. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh indicator
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast742_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast742/podcast_playlist_34";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        // Expansion always starts with repeat OFF; the receiver puts back the repeat and shuffle
        // modes that were active before the swap.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast742_Episode";
        Podcast742_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast742_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast742_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast742_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast742_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshIndicator();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and later only
     * swaps its playlist and cache source. After that it restores the saved scroll position and
     * runs the same auto-play rules as the player connection.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // cacheService may still be null here; the cache connection passes it to the adapter
            // when it arrives.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast742));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaying) {
                    playTrackAt(0);
                }
            } else {
                // With nothing queued for auto-play it returns early and leaves pendingAutoPlay as
                // it is; the flag is cleared only after one of the two branches above has run.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Takes the shuffle mode from the playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void restoreListScroll() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null) {
            int listIndex = sp.getInt(STATE_PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Saves the first fully visible row; when no row is fully visible, RecyclerView.NO_POSITION
     * falls back to row 0. With a playlist it also saves the playback state name and the current
     * index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(STATE_PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(STATE_PREF_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both references exist and the service holds the same playlist; the transport
     * buttons, the receivers and the menu use it to decide whether the service or the local cursor
     * should act.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M), writing system settings needs a separate user grant that
     * Settings.System.canWrite reports; older releases always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A new task is created for each call, since an AsyncTask can run only once. execute() queues
     * it on AsyncTask's default serial executor, so syncs started one after another run in turn.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Before that, it only
     * sets progressActive so that onCreateOptionsMenu can start the indicator once the item is
     * found.
     */
    private void updateRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts SAVE with
     * the playlist file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.action.SAVE",
                null, this, Podcast742_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast742_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. The playlist is handed to the manager before the episode
     * screen is launched, CLEAR_TOP reuses an episode activity already on the stack, and the
     * launch runs as the action after an interstitial.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast742_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast742_PlaylistManager.setPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the per-track menu, with the action as the group id and the index as the item id. A
     * remote item that is neither a local file nor downloaded gets download and stream entries.
     * Any other item gets play, pause, stop, rewind and delete, decided from the playlist's
     * playback state. Every playback entry needs the cache service, while share depends only on
     * shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean currentTrack = true;
                if (item != null && item.isRemote()
                        && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    String uri;
                    CacheItem.CacheState s;
                    if (downloadsEnabled) {
                        uri = item.uri;
                        boolean download;
                        // Download is offered unless the uri is QUEUED, DOWNLOADING, DOWNLOADED or
                        // PLAYING; download-and-play is also hidden while it is STREAMING.
                        if (cacheService != null && (s = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                                && s != CacheItem.CacheState.DOWNLOADING
                                && s != CacheItem.CacheState.DOWNLOADED
                                && s != CacheItem.CacheState.PLAYING) {
                            download = true;
                        } else {
                            download = false;
                        }
                        if (download) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(LIST_CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(LIST_CONTEXT_MENU_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    uri = item.uri;
                    boolean cancelDownload = cacheService != null
                            && cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (cancelDownload) {
                        menu.add(LIST_CONTEXT_MENU_CANCEL_DOWNLOAD, index, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    boolean stream;
                    // Stream is offered unless the uri is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED item can still be streamed.
                    if (cacheService != null && (s = cacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                            && s != CacheItem.CacheState.DOWNLOADING
                            && s != CacheItem.CacheState.DOWNLOADED
                            && s != CacheItem.CacheState.PLAYING) {
                        stream = true;
                    } else {
                        stream = false;
                    }
                    if (stream) {
                        menu.add(LIST_CONTEXT_MENU_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // A track counts as current only when the service plays this playlist and this
                    // index is the playlist's current one.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        currentTrack = false;
                    }
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(LIST_CONTEXT_MENU_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(LIST_CONTEXT_MENU_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        // Rewind appears for the current track once its position is past 0, and
                        // for any other track once the cache has stored progress above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(LIST_CONTEXT_MENU_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(LIST_CONTEXT_MENU_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        currentTrack = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this is the current track and it is Playing. For
                    // example, the current track in the Paused state shows both Play and Stop.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(LIST_CONTEXT_MENU_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(LIST_CONTEXT_MENU_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current track in any state other than Stopped,
                        // including Preparing and Paused.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(LIST_CONTEXT_MENU_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(LIST_CONTEXT_MENU_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(LIST_CONTEXT_MENU_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a file that the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(LIST_CONTEXT_MENU_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(LIST_CONTEXT_MENU_SHARE_TRACK, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast742_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether this activity's parent can be reached,
        // passing the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. Once access is granted and a
     * ringtone action is pending, it moves on to the storage-permission step; otherwise it drops
     * the pending action. super always receives the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_ACCESS: {
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1
                            && pendingPermissionIndex != -1) {
                        applyWithStorageAccess(pendingPermissionGroup, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play, pause and stop always go to the service. Previous and next
     * go to the service only when it plays this playlist; otherwise they move the local cursor and
     * redraw the list, and with no playlist they show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = DEFAULT_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist the service is asked to play index 0.
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_CATEGORY, EVENT_TYPE_PLAY, TAG);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
                break;
            case R.id.indicator_shuffle:
                String shuffleMessage;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE on the playlist only; the toast
                // is shown even when there is no playlist to change.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(shuffleMessage);
                toast.show();
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing mode
                // counts as OFF.
                switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Dispatches on the menu group id and takes the track index from the item id. An item id of -1
     * did not come from the track menu, so it goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case LIST_CONTEXT_MENU_RINGTONE: {
                if (ringtonePermitted) {
                    // Ringtone, notification and alarm each need write-settings access first, so
                    // the permission steps finish in onActivityResult and
                    // onRequestPermissionsResult, not here.
                    if (canWriteSettings()) {
                        applyWithStorageAccess(LIST_CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsAccess(LIST_CONTEXT_MENU_RINGTONE, index);
                    }
                }
                break;
            }
            case LIST_CONTEXT_MENU_NOTIFICATION: {
                if (notificationPermitted) {
                    if (canWriteSettings()) {
                        applyWithStorageAccess(LIST_CONTEXT_MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAccess(LIST_CONTEXT_MENU_NOTIFICATION, index);
                    }
                }
                break;
            }
            case LIST_CONTEXT_MENU_ALARM: {
                if (alarmPermitted) {
                    if (canWriteSettings()) {
                        applyWithStorageAccess(LIST_CONTEXT_MENU_ALARM, index);
                    } else {
                        requestWriteSettingsAccess(LIST_CONTEXT_MENU_ALARM, index);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case LIST_CONTEXT_MENU_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            case LIST_CONTEXT_MENU_SHARE_TRACK: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = describeItem(audioItem);
                            // Falls back to the app name when describeItem gives an empty string.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, listArtId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
            // Rewinds a track. If the service is on this exact track, it seeks to 0. If the cache
            // service is bound, the saved progress is reset to 0, so the next playTrackAt sends
            // SEEK_TO 0. isPlaying is then reused as the flag that decides whether the list is
            // redrawn.
            case LIST_CONTEXT_MENU_REWIND: {
                if (audioService != null && playlist != null) {
                    // Update the audio service (if service is actually playing track of selected item)
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case LIST_CONTEXT_MENU_PAUSE: {
                // Pause and stop act only when the service is on this playlist and this index is
                // its current track; for other rows nothing happens.
                boolean isPlaying = audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (isPlaying) {
                    audioService.playerType = DEFAULT_PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case LIST_CONTEXT_MENU_STOP: {
                boolean isPlaying = audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (isPlaying) {
                    audioService.playerType = DEFAULT_PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Stream and play share one path; both start the track through playTrackAt.
            case LIST_CONTEXT_MENU_STREAM:
            case LIST_CONTEXT_MENU_PLAY: {
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_CATEGORY, EVENT_TYPE_PLAY, TAG);
                break;
            }

            // Only remote, non-live items can be downloaded. The play PendingIntent is given to
            // the bound cache service, or else sent in a DOWNLOAD intent with the autoplay extras,
            // so playback starts once the download is done.
            case LIST_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int reqCode = RequestCodes.next();
                        PendingIntent pi = getPlayPendingIntent(this, playlist, index, audioItem.title, reqCode);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(EVENT_CATEGORY, EVENT_TYPE_PLAY, TAG);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same remote, non-live check as above, but without autoplay.
            case LIST_CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent path for it.
            case LIST_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or else through a DELETE intent
            // to the cache service.
            case LIST_CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views below are looked up right after super.onCreate, so the layout from
        // setContentView() must be in place by then, or the RecyclerView calls would fail on null.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast742_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listArtId == -1) {
            listArtId = AppUtils.getAccentColor(this);
        }

        // Restores the dialog, status and refresh state. Showing the status text again here also
        // looks up and caches the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable(KEY_PENDING_ITEM);
            trackTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // The auto-play index is read only on first creation, so recreating after rotation does
        // not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, the playlist type is decided from the resource arrays. An
        // expandable playlist is loaded from the saved file; any other is built here at once from
        // the four arrays and shown. While the manager is busy, its pending result arrives through
        // the receiver registered in onStart.
        if (!Podcast742_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast742_track_types, R.array.Podcast742_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. It drops to 0 when a
                // track-info dialog is open or pending across recreation.
                long maxAgeMillisecs = showingTrackInfo || pendingItem != null ? 0L
                        : 24L * 60L * 60L * 1000L; // 24 hours
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast742/podcast_playlist_34";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Podcast742_track_files,
                        R.array.Podcast742_track_titles,
                        R.array.Podcast742_track_descriptions,
                        R.array.Podcast742_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast742_Episode";
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; only a fresh start works
            // them out again from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast742_track_types, R.array.Podcast742_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast742_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its view in infoView for filling later,
     * and OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(infoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running lookup and removes the
                // dialog, so the next showDialog builds a fresh one through onCreateDialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned as an always-visible action with its icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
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
        // The refresh item is kept only when a refresh is possible. If an expansion began before
        // the menu existed, its indicator is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshIndicator();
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
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the item and service references before the activity
     * goes away.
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
     * Handles the options menu. Refresh saves the scroll position before it re-expands. The repeat
     * items count as handled only when there is a playlist, and the shuffle items never do, so
     * those cases also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_CATEGORY, EVENT_TYPE_REFRESH, TAG);
                break;
            }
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.goto_current_track: {
                boolean gotTrack = false;
                // Opens the current track's episode screen only when the service plays this
                // playlist and it has a current index, the same test that onPrepareOptionsMenu
                // uses for the item's visibility.
                if (playlist != null && audioService != null) {
                    boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (isMyPlaylist && track != -1) {
                        Intent intent = new Intent(this, Podcast742_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);
                        Podcast742_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                        gotTrack = true;
                    }
                }
                if (!gotTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.share: {
                String title = "";
                // Share text prefers the active service's now-playing text, skipping the no_track
                // placeholder, followed by the uri of its current item. Next it tries the
                // playlist's current item, and last the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    title = describeItem(current);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, listArtId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so restoreListScroll can
     * return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the fields and
     * hides every section whose value is null or empty. For the progress dialog it starts the
     * lookup that suits the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) infoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog's layout pass,
                            // when the ScrollView has its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, stream info is downloaded only when isNewBadHtml passes for
                // its uri. A uri equal to lastBadHtml goes straight to the dialog with an empty
                // result.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener handler = new Podcast742TrackInfoDownloadListener(this, item);
                        Downloader downloader = new Downloader(handler);
                        pendingTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Shared callback for the asset and remote lookups. It clears the pending
                    // lookup, then on the main thread shows the found tags, and falls back to the
                    // item's own title when no title was found.
                    TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                                final String artist, final String year) {
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder as a prefix: folder "audio" and
                            // uri "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder
                            // leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        setTrackInfo(item, null);
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoHandler);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // With no pending item, for example after recreation without one, the progress
                // dialog is removed through a post, so the removal runs after this prepare call
                // returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Shows go-to-current-track only when the service plays this playlist and that playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem first = menu.findItem(R.id.goto_current_track);
        if (first != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (isMyPlaylist && track != -1) {
                    visible = true;
                }
            }
            first.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu group ids passed in applyWithStorageAccess. An empty grant
     * array means the request was cancelled. The pending action is cleared after any result, even
     * one for a code this class did not send.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LIST_CONTEXT_MENU_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case LIST_CONTEXT_MENU_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case LIST_CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return to an expandable playlist, a manager status of EXPANDED runs the expansion again
     * and SAVED reloads the file with a one-day max age; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast742_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillisecs = 24L * 60L * 60L * 1000L; // 24 hours
                loadPlaylistWithMaxAge(maxAgeMillisecs);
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
        // Set only when the activity is retained for a configuration change; the next onPause sets
        // it back to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the dialog is showing; otherwise the
     * KEY_TRACKINFO_SCROLL_Y entry is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_PENDING_ITEM, pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressActive);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the player with a START intent, and both starts and binds the cache service.
     * Starting it keeps the cache running after onStop unbinds. When the cache is already bound,
     * its files are loaded again instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
            // Bind to audio service
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to rank the cache service's process as important as
            // this activity's while the binding lasts.
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFileIfNotMarked(CACHE_FILENAME);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // resets the field, so every start and stop pair registers each receiver exactly once.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Teardown mirrors onStart. The playlist is saved unless the manager is already saving or
     * expanding, and a running sync is cancelled. Both connections are released even when still
     * binding. The cache save is requested and the adapter detached before cacheService is set to
     * null.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast742_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * A swatch color of -1 is ignored, so the last valid toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the manager's results for load, expand and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Works out before the swap whether the service holds nothing or the old playlist,
                // since the test compares against the playlist that is about to be replaced.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's repeat and shuffle modes are carried over to the new object, because
                // the loaded copy has its own values.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loaded = Podcast742_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // A successful load is saved again at once. The expand branch below does not
                    // save, because expand requests already ask the manager to save after
                    // expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                    }
                    autoPlaysOnLoad();
                    isLoggingEnabled();
                    isCacheSupported();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist expanded = Podcast742_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                    }
                    isCacheSupported();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast742.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING causes a reaction, which stops
                    // the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache events: a status change redraws the rows, a deletion shows a toast only for a uri in
     * this playlist, a LOADED broadcast for either cache file starts a new sync, and an error
     * shows the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast742.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals(CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast742.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Player events are dropped unless the service plays this playlist. A state change redraws the
     * list, a position moves the seek bar and time label, and an error message goes to the status
     * line.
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
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatPosition(position));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs off the UI thread, taking one local copy of cacheService. It returns true when any
         * cache state changed, so onPostExecute knows whether to redraw. Pinned entries lose their
         * pin when storage or the file is missing, and unpinned DOWNLOADED entries are pinned
         * again or reset to NONE.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            final AudioCacheService cacheService = Podcast742.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item, and every current-item branch below
                    // is also gated on samePlaylist.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checks isCancelled on every pass, so a cancel from onStop ends the loop at
                    // the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                if (cached.pinned) {
                                    if (!(storageAvailable && isCachedFileExists(cached.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileExists(cached.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // When downloads are allowed, QUEUED remote non-live items are
                                // requested again. PLAYING or STREAMING entries that are not the
                                // service's current track are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // its entry as it is, through continue.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the pin and file checks run, because there is no
                    // current track to compare against.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                if (cached.pinned) {
                                    if (storageAvailable && isCachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileExists(cached.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a sync that finished without being cancelled and changed something, and
         * only while the list view exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
