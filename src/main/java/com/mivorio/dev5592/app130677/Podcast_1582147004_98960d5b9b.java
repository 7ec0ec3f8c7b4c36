/*
 * Shows a podcast's episode list and connects it to a background playback service and a
 * download-cache service. In onCreate the playlist is either built directly from four parallel
 * resource arrays or requested from the playlist manager service, which replies through local
 * broadcasts. onStart binds both services and registers four local receivers, and onStop undoes
 * all of that in a fixed order. The activity, the playback service and the cache service share one
 * Playlist instance: whichever arrives last (service connection or playlist) triggers any pending
 * auto-play. Per-episode context menu actions, a track-info dialog and a permission flow for
 * setting an episode as ringtone, notification or alarm sound build on this shared state.
 */
package com.mivorio.dev5592.app130677;

import android.app.Activity;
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
 * The activity is its own click and context-menu listener for the list rows: PlaylistAdapter is
 * constructed with this in updateList and calls back into onItemClick and onCreateItemContextMenu,
 * while the player buttons reach onClick.
 */
public class Podcast_1582147004_98960d5b9b extends MivorioActivity implements View.OnClickListener,
        PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {
    /**
     * Request codes for the storage-permission request, which also serve as context-menu group
     * ids; handleWritePermission passes them to requestPermissions, and onRequestPermissionsResult
     * maps them to sound types 1, 2 and 4 for setAsSound.
     */
    private static final int PERMISSION_REQUEST_WRITE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with one of these as its
     * group and the list index as its item id, and onContextItemSelected switches on the group.
     * They must stay distinct from each other and from the three permission codes above, which
     * share the same switch.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private static final int CONTEXT_MENU_INFO = 6;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate
     * id space from the permission request codes, so sharing the value 2 does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Static switch checked in onCreateItemContextMenu before offering the download entries; while
     * false, remote episodes get no download options.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after unbinding in onStop; every use is guarded by a null check.
     */
    private AudioService audioService;
    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource cacheSnapshot;

    /**
     * Obtained in onCreate; all four receivers are registered on it in onStart and unregistered in
     * onStop, so they only see broadcasts sent through the local broadcast manager.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * A non-null receiver means it is currently registered; onStop sets each back to null after
     * unregistering, which lets the next onStart register a fresh one without doubling up.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared in onStop; the progress updater and the position broadcast handler skip all work
     * while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and toggled by the blink timer.
     */
    private TextView currentTimeView;
    /**
     * Set when the activity hands over a non-configuration instance before a configuration change
     * and cleared again in every onPause.
     */
    private boolean retainedForConfig;
    /**
     * When set, track 0 is started as soon as both the service and the playlist are available and
     * the service is idle; onCreate resets it to false, and both the service connection and
     * updateList clear it after acting.
     */
    private boolean resumePending;
    /**
     * Last text put in the track title view; kept in the instance state so an error message
     * survives recreation.
     */
    private String statusText;
    /**
     * The value -1 means not yet computed; onCreate fills it once and the share fallbacks pass it
     * to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Group id and list index of a ringtone, notification or alarm request while it waits on a
     * dialog, the system permission prompt or the settings screen; -1 means nothing is pending,
     * and every outcome (grant, denial, cancel, negative button) resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Replaced in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast so rapid repeat or shuffle messages replace the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    private int seekAnchor = -536870913;
    private int seekAnchorPrev = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested marks that bindService was already called, so onStart and playTrack do
     * not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Inflated in onCreateDialog for the track-info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Backing values for the track-info dialog, written by showTrackInfo and saved in the instance
     * state so the dialog can be rebuilt after recreation; a null or empty value hides that
     * section, and trackInfoScrollY restores the scroll of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is up; the OK button and cancel clear it, and onCreate
     * requests a playlist load with max age 0 when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Episode whose info is being fetched; set before showDialog(DIALOG_GET_TRACK_INFO) so
     * onPrepareDialog knows what to fetch, and saved so a recreated activity knows a fetch was in
     * flight.
     */
    AudioItem pendingTrackItem;
    /**
     * Remembers a refresh-spinner request made before the options menu exists; onCreateOptionsMenu
     * replays it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable when the
     * playlist is set up.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to load or
     * expand; only then do onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Cached lookup of the title view; playTrack and onStop reset it to null so the next
     * setTrackTitle looks it up again.
     */
    private TextView trackTitleView;

    /**
     * Last toolbar swatch position reported by onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarSwatch;

    /**
     * Gates for the ringtone, notification and alarm context groups in onContextItemSelected;
     * while a gate is false, selecting that group only returns true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled controls the per-episode share entry and its handler; showShareAction decides
     * whether the share item stays in the options menu as an always-shown action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The refresh menu item while the menu has one, otherwise null; startRefreshAnimation and
     * stopRefreshAnimation only touch the action view through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * URI compared by isNewBadHtml before a live-stream info download; it is kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Next visibility for the blinking time label; the timer applies it and then flips it.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it by showTrackInfo
     * and onPrepareDialog run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running track-info task; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Same pairing as the audio-service flags: cacheStarted marks that start and bind were issued,
     * cacheBound that the connection arrived; onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Latest reconciliation task started by startCacheSync; onStop cancels it.
     */
    private Podcast_1582147004_98960d5b9b.CacheSyncTask cacheSyncTask;
    /**
     * Bound cache service, or null before the connection and after onStop; callers fall back to
     * sending intents to the service when it is null.
     */
    private AudioCacheService audioCache;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, -1 for none; consumed once, by
     * either the service connection or updateList, whichever finds both service and playlist
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent. PendingIntents with the same action and
     * component are matched without regard to extras, so each caller passes a fresh request code
     * to keep the track index and title of this intent from being merged into an earlier one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackId, String label, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackId, label);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for the audio service: track index, player type 2, the playlist id
     * when a playlist is given, the playlist manager's action prefix, a title only when non-empty,
     * and a nested PendingIntent that starts the playlist manager with a load request for this
     * podcast's saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackId, String label) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackId);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1582147004_98960d5b9b_PlaylistManager.getActionPrefix());
        if (label != null && !label.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", label);
        }
        Intent loadIntent = Podcast_1582147004_98960d5b9b_PlaylistManager.createLoadIntent(context,
                "Podcast_1582147004_98960d5b9b_playlist.json");
        // The nested PendingIntent also gets its own request code from RequestCodes.next, for the
        // same reason as the outer one.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Adopts or shares the playlist once the audio service binds. A service with no playlist (null
     * or size 0) receives ours; a service already holding the same playlist wins, and the activity
     * and adapter switch to the service's instance so both see one current index and playback
     * state; a service on a different playlist is left untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                startCacheSync();
                // Idle means stopped, or paused on another playlist. Example: the service is
                // paused on track 3 of this same playlist and autoPlayTrack is 5: serviceIdle is
                // false, nothing plays, and the paused episode is kept.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so the launch extra fires at most
                    // once.
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    resumePending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds: selects the shared cache file, loads this podcast's own cache
     * file unless it is already marked, reactivates the player if it holds this playlist, gives
     * the adapter the cache as its status source, and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadCacheFileIfNotMarked("Podcast_1582147004_98960d5b9b_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCache);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter's status source is removed so rows stop reading cache
            // states from a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time label according to labelVisible and then flips it,
     * so consecutive ticks alternate visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then re-posts itself one
     * second later only while the service reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 is still passed to the seek bar but the label shows 0:00; with no
     * service or no seek bar nothing is re-posted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Class names of the parent activities come from the activity_000_classes string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Analytics title and type for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1582147004_98960d5b9b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Builds the share text for an episode: the title, then in parentheses whichever of artist,
     * album and parsed date are non-empty, joined by commas, then a space and the URI. Example:
     * title Ep 1, artist Ann, no album, a date present gives Ep 1 (Ann, <formatted date>) followed
     * by the URI. With no title only the URI is used, and with a null item an empty string is
     * passed on. The result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser and is formatted as an
                            // abbreviated date for the current locale.
                            Date d = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                Date d = DateParser.parse(year);
                                title = title + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date d = DateParser.parse(year);
                                title = title + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title = title + ")";
                }
                // The title is non-empty on this branch, so the URI always follows it after a
                // single space.
                if (title.length() > 0) {
                    trackLabel = title + " ";
                }
                trackLabel = trackLabel + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Remembers which sound type and which episode were requested, then checks the storage write
     * permission. Without it, either a rationale dialog is shown first or the system prompt is
     * requested directly; both end in onRequestPermissionsResult. With it, the group is mapped to
     * sound type 1, 2 or 4 and applied at once, and the pending state is cleared.
     */
    private void handleWritePermission(int contextMenuGroup, int position) {
        pendingPermissionType = contextMenuGroup;
        pendingPermissionItem = position;
        boolean hasWritePermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasWritePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group constant, so
                                // onRequestPermissionsResult switches on the same values this
                                // method was called with.
                                ActivityCompat.requestPermissions(Podcast_1582147004_98960d5b9b.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // showPermissionDialog attaches this listener to both buttons, so the
                            // button id is what tells a refusal apart from OK.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextMenuGroup);
            }
        } else {
            switch (contextMenuGroup) {
                case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
                    setAsSound(position, 1);
                    break;
                case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
                    setAsSound(position, 2);
                    break;
                case PERMISSION_REQUEST_WRITE_FOR_ALARM:
                    setAsSound(position, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this podcast's playlist JSON file, passing the
     * maximum age for the load. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.action.LOAD",
                null, Podcast_1582147004_98960d5b9b.this, Podcast_1582147004_98960d5b9b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1582147004_98960d5b9b_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a track-info fetch, clears the pending task and item, and posts the
     * rest to the main thread: it removes the progress dialog, fills the info fields and shows the
     * info dialog. A null or empty result yields only the item's title and description.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The comparison with DownloadResult.empty() is by reference, so only that
                    // very instance counts as no result.
                    if (result != null && result != DownloadResult.empty()) {
                        String title;
                        String message;
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title is appended after a blank line, for example
                            // Morning Show, an empty line, then the current song.
                            title = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status selects the online text, zero the offline text;
                        // listener counts and bitrate follow on separate lines.
                        message = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        message = message + newLine + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        message = message + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        message = message + newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
                        message = message + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoTitle = title;
                        trackInfoShoutcast = message;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those three sections and shows only title, stream details and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so new info always opens at the top.
                    Podcast_1582147004_98960d5b9b.this.trackInfoScrollY = 0;
                    Podcast_1582147004_98960d5b9b.this.showingTrackInfo = true;
                    Podcast_1582147004_98960d5b9b.this.showDialog(DIALOG_TRACK_INFO);
                    Podcast_1582147004_98960d5b9b.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, then persists its enum name under
     * REPEAT_MODE in a named preferences file with a synchronous commit. A toast appears only for
     * a non-empty message; the options-menu callers pass null and change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String playerMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (playerMessage != null && playerMessage.length() > 0) {
            if (playerMessage != null && playerMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(playerMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds a simple OK/cancel dialog in which both buttons share one click listener and a
     * back-press or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Context context = Podcast_1582147004_98960d5b9b.this;
        Dialog permissionDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        permissionDialog.show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and (for ringtones only) that the device has telephony; each
     * failure ends with a long toast. When all pass, SetRingtoneService is started with the item,
     * the playlist folder and the sound type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setAsSound(int whichItem, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(whichItem)) {
                    item = playlist.getItem(whichItem);
                } else {
                    item = null;
                }
                if (item != null) {
                    String message;
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on devices without telephony; notification
                    // and alarm sounds still go through.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers may only pass those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Ignores every playback broadcast unless the service is currently on this playlist. A state
     * change refreshes all rows, a position change moves the seek bar and time label, and an error
     * message replaces the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    // The seek position extra defaults to 0 when absent, which puts the bar and
                    // label at the start.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup so the text is saved in the instance state
     * even when the layout has no title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up only once and then reuses the cached reference; the text is dropped when
     * the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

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
     * Makes the given index current and, when the adapter yields an item and the service is known,
     * hands the playlist to the service and starts it with a PLAY intent for that index. The index
     * is written to the playlist even when nothing can be played.
     */
    private void playTrack(int position) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", position);
            if (audioCache != null) {
                int progress = audioCache.getProgress(item.uri);
                // A saved progress of 0 or more is sent as the resume point, so a track rewound to
                // 0 starts from the beginning; negative values send no seek.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", progress);
                }

            }
            startService(intent);
            trackTitleView = null;
            // Binding with the same intent guarantees the connection callback runs even if the
            // service was started without an earlier bind; the requested flag keeps onStart from
            // binding again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row; negative indexes are ignored. The
     * playlist is published through the manager's shared slot so the detail screen can use the
     * same instance, and the launch goes through AdLoader.showInterstitial, which is given the
     * launch action to run.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1582147004_98960d5b9b_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", listIndex);
        Podcast_1582147004_98960d5b9b_PlaylistManager.setSharedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores saved dialog and status state, reads the auto-play extra, and
     * then either requests the playlist from the manager or builds it from resources. Service
     * binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1582147004_98960d5b9b_activity_title);
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        boolean infoNeedsRefresh = false;
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        // Everything restored here is written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was cut off, which later forces a playlist
            // load with max age 0.
            infoNeedsRefresh = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // trigger auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Podcast_1582147004_98960d5b9b_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1582147004_98960d5b9b_track_types, R.array.Podcast_1582147004_98960d5b9b_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist is loaded with a max age of 0 while track info is shown or being
                // fetched, otherwise with one day; the list is filled later by the PLAYLIST_LOADED
                // broadcast.
                loadPlaylist(showingTrackInfo || infoNeedsRefresh ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built right here from four parallel resource arrays
                // (files, titles, descriptions, types) and shown without involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast_1582147004_98960d5b9b/podcast_playlist_130";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Podcast_1582147004_98960d5b9b_track_files,
                        R.array.Podcast_1582147004_98960d5b9b_track_titles,
                        R.array.Podcast_1582147004_98960d5b9b_track_descriptions,
                        R.array.Podcast_1582147004_98960d5b9b_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                // On a new instance both playlist and audioService are still null at this point,
                // so getShuffleMode resolves to SEQUENTIAL.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b_Episode";
                playlist = expander.build();

                updateList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1582147004_98960d5b9b_track_types, R.array.Podcast_1582147004_98960d5b9b_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested; without a menu yet,
            // startRefreshAnimation only records the request for onCreateOptionsMenu.
            if (Podcast_1582147004_98960d5b9b_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isBoundToPlaylist = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return isBoundToPlaylist;
    }

    /**
     * Below API 23 there is no per-app write-settings permission, so the method returns true; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as a device that has it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Remembers the request, then explains and offers the system screen that grants this package
     * permission to change system settings. Returning from that screen lands in onActivityResult
     * with REQUEST_WRITE_SETTINGS, which continues with handleWritePermission.
     */
    private void requestWriteSettingsPermission(final int contextMenuGroup, final int position) {
        pendingPermissionType = contextMenuGroup;
        pendingPermissionItem = position;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown; OK and cancel both clear
     * showingTrackInfo. The progress dialog's cancel stops the fetch and removes the dialog so it
     * is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Activity activity = Podcast_1582147004_98960d5b9b.this;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.track_info_dialog_title)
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
                        });
                dialog = builder.create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(activity);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts when a task is running; otherwise the dialog just
                        // closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Creates the adapter on the first call and later swaps in the current playlist and cache
     * source, then restores the saved scroll position. It then repeats the auto-play and resume
     * checks of the service connection, because the playlist may arrive after the service has
     * already connected.
     */
    private void updateList() {
        if (episodeList == null) {
            return;
        }
        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache,
                    R.layout.podcast_list_row_podcast_1582147004_98960d5b9b));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheStatusSource(audioCache);
                }
            }
        }

        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            boolean isBoundToPlaylist = false;
            if (autoPlayTrack >= 0) {
                isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The and binds tighter than the or: playback starts when the service is stopped,
                // or when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isBoundToPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isBoundToPlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns early and leaves resumePending as it is.
                return;
            }
            resumePending = false;
        }
    }

    /**
     * Takes the playlist's shuffle mode, else the service's, else SEQUENTIAL; the local starts as
     * null, so the fallback chain always runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's private preferences, defaulting
     * to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, for example an empty
     * list) stored as 0, plus the playlist's playback state name and current index, using a
     * synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Updates the cache state of every playlist item in the background.
    private void startCacheSync() {
        // Each call creates a new task and replaces the field, so onStop cancels the most recent
        // one; execute runs it on AsyncTask's serial background executor.
        cacheSyncTask = new Podcast_1582147004_98960d5b9b.CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Runs on the background sync task, so the field is read once into a local; the result is
     * false when the cache is unbound or the name is null or empty, otherwise it reports whether
     * the file exists at the path the cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        final AudioCacheService audioCache = this.audioCache;
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // The check against the playlist field relies on the callers in PlaylistManagerReceiver
        // having already set that field to newPlaylist. When the service holds some other playlist
        // that is not the same as the new one, it is left alone. Otherwise the service's playing
        // item is located: its own current index if that still points at the playing item, else a
        // search of the new playlist by item and then by URI. Example: the service plays the item
        // stored at index 6 of the new list, so the new list's current index becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                // The service's playback state is copied onto the new playlist, which the context
                // menu reads for local and downloaded episodes.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Fills the managed dialogs just before they show. For the info dialog each section (artist,
     * album, year, stream details, description) has a heading, a divider and a text view, and all
     * three are set to GONE when the value is empty so no blank gap remains. For the progress
     * dialog it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View divider;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll runs after the description has been
                                        // laid out; the saved offset is applied to the full text.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                if (pendingTrackItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With nothing to fetch the dialog is removed, but in a later
                                // message because it is in the middle of being prepared for
                                // display.
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                } else {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from lastBadHtml; for
                        // the same URI the info dialog is shown at once with an empty result.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            final Downloader.DownloadListener listener = new ShowTrackInfoDownloadListener(this, item);
                            String url = item.uri;
                            Downloader downloader = new Downloader(listener);
                            pendingTask = downloader;
                            downloader.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoTask.Listener listener = new ShowTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            final AssetFileDescriptor afd;
                            try {
                                String assetFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are joined with the playlist folder: folder podcast
                                // and URI ep1.mp3 open podcast/ep1.mp3, while a null or empty
                                // folder uses the URI as it stands.
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                afd = getAssets().openFd(assetFileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is fetched
                            // remotely by its URI; the listener objects created above receive the
                            // result.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns true when the value is non-null and differs from lastBadHtml, including when
     * lastBadHtml is null; a null value always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBadHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNewBadHtml = true;
            }
        }
        return isNewBadHtml;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is saved on every pause so the next restoreListPosition scrolls back to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Only records that a configuration-change hand-over is happening; the returned object is the
     * base class's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists only: a stored status of EXPANDED triggers a fresh expansion, SAVED
     * a load with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1582147004_98960d5b9b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both take the manager's shared
     * playlist, force repeat to OFF, keep the current shuffle mode, align it with the player and
     * show it; LOADED also saves it back. NOT_LOADED falls back to expanding from the resource
     * arrays, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated against the old playlist before the field is replaced; a service
                // without any playlist also counts as bound, so it receives the new one below.
                boolean isBoundToPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist inherits the old one's shuffle
                // mode; for example a shuffled old playlist yields a shuffled new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast_1582147004_98960d5b9b_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();
                    // Saving right after a load writes the playlist, with the modes set above,
                    // back to the JSON file.
                    savePlaylist();

                    if (isBoundToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isBoundToPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast_1582147004_98960d5b9b_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();

                    if (isBoundToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager had no shared playlist to hand over.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when non-null, so a
     * missing key restores as null; the scroll offset is taken from the live dialog only while it
     * is showing, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the play mode, binds the audio service with a START intent (bind only,
     * auto-created while bound), starts and binds the cache service with BIND_IMPORTANT through
     * the application context, and registers each receiver that is not already registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped when a bind is already in progress or done, for example after playTrack has
        // bound the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadCacheFileIfNotMarked("Podcast_1582147004_98960d5b9b_cache.dat");
        }

        // Cache broadcasts: download results, status changes, deletions, cache-file loads,
        // cancellations and errors.
        if (cacheReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            theFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            theFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            theFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            theFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            theFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            theFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, theFilter);
            }
        }

        // Playback broadcasts from the audio service; AudioServiceReceiver discards them unless
        // the service is on this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            theFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            theFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            theFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            theFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, theFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            theFilter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, theFilter);
            }
        }

        // Replies from the playlist manager, handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, theFilter);
            }
        }
    }

    /**
     * Builds an empty playlist with this podcast's name, source, modes and detail screen,
     * publishes it as the manager's shared playlist, and starts the manager's EXPAND action with
     * the four resource array ids, the JSON file name and a request to save after expanding. The
     * result arrives as PLAYLIST_EXPANDED or ERROR; the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast_1582147004_98960d5b9b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1582147004_98960d5b9b/podcast_playlist_130";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b_Episode";
        Podcast_1582147004_98960d5b9b_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1582147004_98960d5b9b_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1582147004_98960d5b9b_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1582147004_98960d5b9b_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1582147004_98960d5b9b_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1582147004_98960d5b9b_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw all rows, a deletion toasts only
     * when the URI belongs to this playlist, a load of either of the two cache files this screen
     * uses triggers a new reconciliation, and non-empty error messages are shown as a long toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int songIndex = -1;
                    if (playlist != null) {
                        songIndex = playlist.indexOfUri(fromUri);
                    }
                    if (songIndex != -1) {
                        Toast.makeText(Podcast_1582147004_98960d5b9b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1582147004_98960d5b9b_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1582147004_98960d5b9b.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the storage state and with playback, off
     * the main thread. Returns whether anything was written, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Without a playlist or a bound cache it returns false at once. Without a playback service
         * only the pin and downloaded checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService audioCache = Podcast_1582147004_98960d5b9b.this.audioCache;
            if (playlist != null && audioCache != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another playlist, so
                    // isSameAs never marks a row of this list as the playing one.
                    AudioItem playingItem = isBoundToPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so the cancel in onStop stops it
                    // within one item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (audioCache.isTracked(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned; a downloaded entry that is not yet
                                // pinned becomes pinned when its file exists, otherwise it is
                                // reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCache.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCache.setPinned(uri, true);
                                    } else {
                                        audioCache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote downloads start only when downloads are allowed;
                                // live streams are never queued for download here.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCache.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isBoundToPlaylist || !isPlayingItem)) {
                                    audioCache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // when the service is neither playing nor paused, continue skips the
                            // write and leaves changed as it was.
                            if (isBoundToPlaylist && isPlayingItem) {
                                AudioCacheService cache;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache = audioCache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = audioCache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = audioCache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded checks run; continue skips the
                    // items that already agree with storage, so changed is set only after a real
                    // write.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCache.isTracked(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCache.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCache.setPinned(uri, true);
                                    } else {
                                        audioCache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and the unboxing below are
            // safe.
            Boolean changed = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Teardown order matters: the playlist is saved while the manager is idle, the sync task is
     * cancelled before the cache is unbound, the cache save request is made while audioCache is
     * still set, and only then are the services unbound, the receivers unregistered and the view
     * references dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast_1582147004_98960d5b9b_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }

        // Receives audioCache before the field is set to null a few lines below.
        AudioCacheService.requestSaveCache(this, audioCache);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCache = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info fetch so its result never reaches this destroyed activity, and drops
     * the service reference kept since onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Player controls. Play hands the playlist to the service and plays its current index (0
     * without a playlist). Pause and stop go to the service whatever it is playing. Previous and
     * next go to the service only when it is on this playlist; otherwise they just move the
     * playlist's current index and redraw the rows. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                        int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast_1582147004_98960d5b9b");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    String shuffleMessage;
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        if (playlist != null) playlist.shuffleMode = newShuffleMode;
                        shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        if (playlist != null) playlist.shuffleMode = newShuffleMode;
                        shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    }
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    toast.setText(shuffleMessage);
                    toast.show();
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode newRepeatMode;
                    String playerMessage;
                    // A missing playlist or a null repeat mode counts as OFF, so the first tap
                    // always turns on repeating of the current track.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            playerMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(newRepeatMode, playerMessage);
                            break;
                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            playerMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(newRepeatMode, playerMessage);
                            break;
                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            playerMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(newRepeatMode, playerMessage);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Lower-cases the type name and appends _event, giving podcast_event.
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and the
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (matches && current != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu commands. The shuffle items change the playlist but leave handled false, so the base
     * class also receives them. For share the text comes from the active service's now-playing
     * text plus the current item's URI, otherwise from the playlist's current item, and otherwise
     * from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;

            case R.id.share:
                String trackLabel = "";
                if (audioService != null && audioService.isActive()) {
                    String name = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is treated as empty, so only
                    // the URI is shared.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, name);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + current.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        trackLabel = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (matches && currentTrack != -1) {
                        Intent intent = new Intent(Podcast_1582147004_98960d5b9b.this, Podcast_1582147004_98960d5b9b_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1582147004_98960d5b9b_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        // This break leaves the switch before the toast, which shows only when
                        // there is no current track to open.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved first so the list returns to the same row once the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1582147004_98960d5b9b");
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = newShuffleMode;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = newShuffleMode;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the per-episode menu; each entry's group is its action and its item id is the list
     * index. Remote episodes that are not downloaded get download, cancel, stream, pause, stop and
     * rewind entries depending on their cache state; local or downloaded ones get play, pause,
     * stop, rewind and delete depending on the playlist's playback state. Without a bound cache
     * only share is offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        boolean isBoundToPlaylist;
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(listIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        AudioCacheService cacheStatus = audioCache;
        if (cacheStatus != null) {
            if (item != null
                    && item.isRemote() && !item.isLocalFile()
                    && !cacheStatus.isDownloaded(item.uri)) {
                if (downloadMenuEnabled) {
                    String uri = item.uri;
                    boolean allowDownload = false;
                    if (cacheStatus != null) {
                        CacheItem.CacheState itemState = cacheStatus.getState(uri);
                        // Download is offered unless the episode is already queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        allowDownload = itemState != CacheItem.CacheState.QUEUED
                                && itemState != CacheItem.CacheState.DOWNLOADING
                                && itemState != CacheItem.CacheState.DOWNLOADED
                                && itemState != CacheItem.CacheState.PLAYING;
                    }
                    if (allowDownload) {
                        boolean isStreaming = cacheStatus.getState(item.uri) == CacheItem.CacheState.STREAMING;
                        if (!isStreaming) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, listIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD, listIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = item.uri;
                final boolean pendingDownload;
                if (cacheStatus != null) {
                    pendingDownload = cacheStatus.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                } else {
                    pendingDownload = false;
                }
                if (pendingDownload) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, listIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean allowStream = false;
                if (cacheStatus != null) {
                    CacheItem.CacheState itemState = cacheStatus.getState(item.uri);
                    // Streaming is offered unless the episode is streaming, downloading,
                    // downloaded or playing.
                    allowStream = itemState != CacheItem.CacheState.STREAMING
                            && itemState != CacheItem.CacheState.DOWNLOADING
                            && itemState != CacheItem.CacheState.DOWNLOADED
                            && itemState != CacheItem.CacheState.PLAYING;
                }
                if (allowStream) {
                    menu.add(CONTEXT_MENU_STREAM, listIndex, 0, R.string.audio_context_menu_stream);
                }

                isBoundToPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isBoundToPlaylist && playlist.isCurrentIndex(listIndex);
                // For the remote branch pause needs the service playing this very track, and stop
                // needs it playing or paused.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, listIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, listIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Other tracks offer rewind when the cache holds a saved position greater than
                    // 0.
                    int progress = cacheStatus.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(CONTEXT_MENU_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                isBoundToPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isBoundToPlaylist && playlist.isCurrentIndex(listIndex);
                // Local and downloaded episodes read the playlist's playback state, which
                // syncPlaylistWithService copies from the service, rather than asking the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY, listIndex, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, listIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, listIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    int progress = cacheStatus.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(CONTEXT_MENU_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null && cacheStatus.isDownloaded(item.uri)) {
                    menu.add(CONTEXT_MENU_DELETE, listIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the entry's group and uses its item id as the list index; an id of -1 and
     * unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        final int whichItem = item.getItemId();
        if (whichItem == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(whichItem);
                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog knows which
                        // episode to fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
                // The system-settings permission is needed before the storage permission, so a
                // missing one goes to the settings screen first and handleWritePermission runs
                // after the return.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleWritePermission(PERMISSION_REQUEST_WRITE_FOR_RINGTONE, whichItem);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FOR_RINGTONE, whichItem);
                    }
                }
                break;

            case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleWritePermission(PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION, whichItem);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION, whichItem);
                    }
                }
                break;

            case PERMISSION_REQUEST_WRITE_FOR_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleWritePermission(PERMISSION_REQUEST_WRITE_FOR_ALARM, whichItem);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_FOR_ALARM, whichItem);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    String message;
                    if (playlist != null) {
                        AudioItem intentExtra = playlist.getItem(whichItem);
                        if (intentExtra != null) {
                            message = buildTrackLabel(intentExtra);
                            // The fallback mentions the app name when the label comes back empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem childItem = playlist.getItem(whichItem);
                    if (childItem != null) {
                        boolean isDownloadableFile = childItem.isRemote() && !childItem.type.isLiveStream();
                        if (isDownloadableFile) {
                            // A fresh request code per tap keeps each PendingIntent distinct, so
                            // an earlier download's auto-play target is not reused.
                            int rc = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, whichItem, childItem.title, rc);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; when unbound the
                                // same request goes to it as a DOWNLOAD intent with AUTOPLAY and
                                // the PendingIntent that plays the episode once downloaded.
                                if (audioCache != null) {
                                    audioCache.startDownload(childItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", childItem.uri);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast_1582147004_98960d5b9b");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem childItem = playlist.getItem(whichItem);
                    if (childItem != null) {
                        boolean isDownloadableFile = childItem.isRemote() && !childItem.type.isLiveStream();
                        if (isDownloadableFile) {
                            // Same two paths as download-and-play, with AUTOPLAY false and no play
                            // intent.
                            if (audioCache != null) {
                                audioCache.download(childItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", childItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCache != null) {
                    AudioItem childItem = playlist.getItem(whichItem);
                    if (childItem != null) {
                        audioCache.cancelDownload(childItem.uri);
                    }
                }
                break;

            // Stream and play share playTrack; whether the audio is streamed or read from the
            // cache is up to the service.
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                playTrack(whichItem);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1582147004_98960d5b9b");
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the current track of the playlist the service holds,
                // and mark the service active before sending the command.
                if (audioService != null && playlist != null) {
                    boolean isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isBoundToPlaylist && playlist.isCurrentIndex(whichItem);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isBoundToPlaylist && playlist.isCurrentIndex(whichItem);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1582147004_98960d5b9b.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // The current track is sought to 0 and its saved cache position cleared; any other
            // track only has its saved position cleared, which needs a bound cache. Rows are
            // redrawn only when something changed.
            case CONTEXT_MENU_REWIND:
                boolean canRestart = false;
                if (audioService != null && playlist != null) {
                    boolean isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isBoundToPlaylist && playlist.isCurrentIndex(whichItem);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(whichItem), 0);
                        }
                        canRestart = true;
                    } else {
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(whichItem), 0);
                            canRestart = true;
                        }
                    }
                    if (canRestart) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem childItem = playlist.getItem(whichItem);
                    if (childItem != null) {
                        // Without a bound cache the deletion is sent to the cache service as a
                        // DELETE intent; a DELETED broadcast then brings the toast.
                        if (audioCache == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", childItem.uri);
                            startService(intent);
                        } else {
                            audioCache.deleteCachedFile(childItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reports of position -1 are ignored, so the last valid swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int position, int color) {
        if (position != -1) {
            toolbarSwatch = position;
        }
    }

    /**
     * The playlist is set as the manager's shared playlist before the SAVE action starts for this
     * podcast's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1582147004_98960d5b9b.PlaylistManager.action.SAVE",
                null, this, Podcast_1582147004_98960d5b9b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1582147004_98960d5b9b_playlist.json");
        Podcast_1582147004_98960d5b9b_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only a writable mount counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and also drops any request that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the list menu, keeps share as an always-shown action or removes it, and keeps the
     * refresh item only when needRefreshAction is set, replaying a spinner request made before the
     * menu existed. The base class's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The request codes are the group constants passed by handleWritePermission; a grant applies
     * the sound type to the stored episode index, while a denial or an empty result array (an
     * interrupted request) does nothing. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 1);
                }
                break;
            case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 2);
                }
                break;
            case PERMISSION_REQUEST_WRITE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On return from the write-settings screen a granted permission continues with the storage
     * permission for the stored request, and a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingPermissionItem != -1) {
                        handleWritePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
