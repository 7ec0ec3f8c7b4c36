/*
 * Shows a fixed podcast playlist in a RecyclerView, sends playback commands to a bound
 * AudioService and download commands to a bound AudioCacheService. On create it either builds the
 * playlist directly from the track resource arrays or, when Playlist.isExpandable says so, asks
 * the PlaylistManager service to load or expand it, and PlaylistManagerReceiver installs the
 * result when the matching broadcast arrives. onStart binds both services and registers four local
 * receivers; onStop undoes each step and saves the playlist and list position. The service
 * connections, the receivers and CacheSyncTask all read and replace the shared playlist,
 * audioService and audioCacheService fields, so these are checked for null because either service
 * may connect before or after the playlist arrives. Click and context-menu handlers turn user
 * choices into service intents, and track info is fetched behind progress dialog 3 and shown in
 * dialog 2.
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

public class Podcast_1600807338_645c5582d2 extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener,
        PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Bundle key for pendingItem, the item whose info was being fetched; onCreate treats its
     * presence as a fetch still under way and then reloads the playlist with a max age of 0.
     */
    private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";

    /**
     * Bundle key under which lastBadHtml survives recreation, so hasNewHtml keeps comparing
     * against the same uri afterwards.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Bundle key for showingTrackInfo, so a recreated activity knows dialog 2 was open and that
     * the track-info strings saved below still belong to it.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * These track-info keys hold the strings that onPrepareDialog copies into the info dialog, so
     * the dialog can be refilled after recreation without fetching again.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle key for the info dialog's ScrollView offset; onSaveInstanceState writes it only while
     * the dialog is showing and its scroll view is found, and onCreate reads 0 when absent.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for statusText; onCreate reapplies the saved text through setTrackTitle so an
     * error message shown in the title survives rotation.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Bundle key for needRefreshAction, which decides whether onCreateOptionsMenu keeps or removes
     * the refresh item.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Bundle key for progressWhenReady, the flag that defers showing refresh progress until the
     * refresh menu item exists.
     */
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Bundle key for playlistExpandable, which onRestart and onStop read before reloading or
     * saving through the PlaylistManager.
     */
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context-menu group ids: each menu.add call uses one of these as the group and the list
     * position as the item id, and onContextItemSelected dispatches on the group. Groups 1 to 3
     * are matched there too and lead to ringtone, notification and alarm changes, reusing the same
     * numbers as permission request codes.
     */
    private static final int CONTEXT_SHARE = 4;

    /**
     * Choosing this group stores the item in pendingItem and opens dialog 3, whose onPrepareDialog
     * starts the info fetch.
     */
    private static final int CONTEXT_TRACK_INFO = 6;

    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_DOWNLOAD_ONLY = 12;

    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_STREAM = 14;

    private static final int CONTEXT_PLAY = 15;

    private static final int CONTEXT_PAUSE = 16;

    private static final int CONTEXT_STOP = 17;

    /**
     * Rewind clears the stored position to zero in the cache's progress record, and also seeks the
     * player to 0 when the row is the loaded track.
     */
    private static final int CONTEXT_REWIND_FROM_CACHE = 18;

    /**
     * Deletes the downloaded copy, through the bound cache service when present or otherwise
     * through a DELETE intent that starts it.
     */
    private static final int CONTEXT_DELETE_FROM_CACHE = 19;

    /**
     * Static switch read by onCreateItemContextMenu; when false the two download entries are left
     * off while cancel, stream, pause, stop and rewind can still appear.
     */
    private static boolean showDownloadItems = true;

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text written to the track title view; saved and restored so a message set by
     * AudioServiceReceiver's ERROR handling is shown again after recreation.
     */
    private String statusText;

    /**
     * Obtained in onCreate; all four receivers register and unregister through it, so they receive
     * only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState for its text rows and scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog; showTrackInfo resets it to 0 for each new item
     * and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Item title, followed by two line separators and the stream's current song title when a
     * stream result carries one.
     */
    String trackInfoTitle;

    /**
     * showTrackInfo sets album, artist and year to empty strings, so their dialog rows stay hidden
     * unless values restored from a bundle fill them.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream summary (online status, current and unique listeners, peak, max and
     * bitrate) built from a DownloadResult; empty when no result was fetched.
     */
    String trackInfoShoutcast;

    /**
     * Item description; when non-empty its dialog row is shown and the saved scroll offset is
     * reapplied after the text is set.
     */
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(3), cleared by showTrackInfo, by
     * cancelling the progress dialog, by a failed asset open and by onDestroy.
     */
    AudioItem pendingItem;

    /**
     * Running info fetch, kept so cancelling dialog 3 or destroying the activity can cancel it; a
     * Downloader, an AssetInfoTask or a RemoteInfoTask is stored here.
     */
    TrackInfoTask pendingTask;

    /**
     * volatile, so a write made on another thread is seen by reads on the main thread; hasNewHtml
     * treats a uri equal to this value as not new.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources have to go through the PlaylistManager; decides whether onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next point where both playlist and service exist starts track 0 if the player
     * is stopped or paused on another playlist, and the flag is then cleared.
     */
    private boolean needsAutoPlay;

    /**
     * Becomes true when a non-configuration instance is handed over and stays true until the next
     * onPause.
     */
    private boolean retained;

    /**
     * -1 means not chosen yet; onCreate fills it from AppUtils.getAccentColor and share text
     * passes it to AppUtils.getAppName.
     */
    int themeColor = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item found in the options menu, or null when the menu is not built or the item was
     * removed; refresh progress is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * replays the request once the item is found.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be shown; the OK button and the cancel listener clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * AudioService instance taken from the binder; null until the connection callback runs and set
     * back to null in onDestroy, so every use checks it.
     */
    private AudioService audioService;

    /**
     * audioServiceConnected and audioServiceBinding together keep onStart and playTrack from
     * binding twice, and onStop unbinds when either is set.
     */
    private boolean audioServiceConnected;

    private boolean audioServiceBinding;

    /**
     * audioCacheBound is set when the cache connection arrives, audioCacheStarted as soon as
     * onStart starts and binds, so a second onStart before the callback does not bind again.
     */
    private boolean audioCacheBound;

    private boolean audioCacheStarted;

    private AudioCacheService audioCacheService;

    /**
     * Playlist shown by the adapter; replaced by the service's own instance when both are the same
     * playlist, and by the PlaylistManager's result on load or expand.
     */
    private Playlist playlist;

    private CacheStatusSource loadingTask;

    /**
     * Most recent CacheSyncTask; each new start overwrites the reference and onStop cancels the
     * one held.
     */
    private CacheSyncTask loadTask;

    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop unregisters and nulls it, keeping registration one-to-one with each start.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Code of the pending sound change (1 ringtone, 2 notification, 3 alarm) or -1 for none; it
     * has to survive the write-settings screen and the storage permission dialog.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist index the pending sound change applies to, or -1; onRequestPermissionsResult reads
     * it after the system dialog returns.
     */
    private int permissionItemId = -1;

    /**
     * Default play mode from PodcastPreferences, read again on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused for shuffle and repeat messages, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    private int trackIndexMask = -536870913;

    private int seekPositionMask = -536870913;

    /**
     * Seek bar moved by service position updates; set to null in onStop.
     */
    private SeekBar progressBar;

    /**
     * Cached track title view; set to null after starting playback and in onStop so setTrackTitle
     * looks it up again.
     */
    private TextView titleView;

    /**
     * Current-time label, looked up lazily the first time a position arrives.
     */
    private TextView currentTimeView;

    /**
     * These flags gate the ringtone, notification and alarm choices in onContextItemSelected; when
     * one is false its choice is still consumed but does nothing.
     */
    private boolean pendingRingtone = false;

    private boolean pendingNotification = false;

    private boolean pendingAlarm = false;

    /**
     * Adds the share entry to each row's context menu and lets the share choice act.
     */
    private boolean showShareItem = true;

    /**
     * Keeps the toolbar share action; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareMenu = true;

    /**
     * Last swatch color reported to onToolbarSwatchReady; a reported -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Blink phase of the current-time label; each timeBlinker tick applies it and then flips it.
     */
    private boolean timeVisible = false;

    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted to it
     * perform dialog work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; whichever of the service
     * connection or setupAdapter first sees both playlist and service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles playlists: if the service holds a
     * non-empty playlist that isSamePlaylist with ours, the activity adopts the service's instance
     * so both share one current index; if the service holds none, it is given ours. It then starts
     * a cache sync and handles a pending autoplay request, and finally rebuilds the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the reference held in the ServiceBinder; the null test below
            // covers a reference that yields null.
            Podcast_1600807338_645c5582d2.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast_1600807338_645c5582d2.this.audioServiceConnected = true;
            if ((Podcast_1600807338_645c5582d2.this.playlist != null) && (Podcast_1600807338_645c5582d2.this.audioService != null)) {
                Playlist serviceList = Podcast_1600807338_645c5582d2.this.audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // A different, non-empty playlist in the service is left as it is, so audio
                    // from another screen keeps playing.
                    if (Podcast_1600807338_645c5582d2.this.playlist.isSamePlaylist(serviceList)) {
                        Podcast_1600807338_645c5582d2.this.playlist = serviceList;
                        Podcast_1600807338_645c5582d2.this.audioService.playerType = 2;
                        Podcast_1600807338_645c5582d2.this.audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1600807338_645c5582d2.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this one so later play
                    // requests have tracks to index.
                    Podcast_1600807338_645c5582d2.this.audioService.setPlaylist(Podcast_1600807338_645c5582d2.this.playlist);
                    Podcast_1600807338_645c5582d2.this.audioService.playerType = 2;
                    Podcast_1600807338_645c5582d2.this.audioService.setActive(true);
                }
                // A cache sync is run now that the service's current track is known, so playing
                // and paused rows get marked.
                Podcast_1600807338_645c5582d2.this.loadTask = new Podcast_1600807338_645c5582d2.CacheSyncTask();
                if (Podcast_1600807338_645c5582d2.this.loadTask != null) {
                    Podcast_1600807338_645c5582d2.this.loadTask.execute(new Void[0]);
                }
                // Idle means stopped, or paused on a different playlist; a track paused from this
                // same playlist is not restarted. Example: paused here on track 3 with
                // autoPlayTrack 5, serviceIdle is false, nothing starts, yet autoPlayTrack is
                // still reset to -1 below.
                boolean serviceIdle = Podcast_1600807338_645c5582d2.this.audioService.isStopped() || (Podcast_1600807338_645c5582d2.this.audioService.isPaused()
                        && !Podcast_1600807338_645c5582d2.this.playlist.isSamePlaylist(Podcast_1600807338_645c5582d2.this.audioService.getPlaylist()));
                // An explicit track from the launch intent wins over needsAutoPlay, and each
                // request is used once whether or not playback could start.
                if (Podcast_1600807338_645c5582d2.this.autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        Podcast_1600807338_645c5582d2.this.playTrack(Podcast_1600807338_645c5582d2.this.autoPlayTrack);
                    }
                    Podcast_1600807338_645c5582d2.this.autoPlayTrack = -1;
                    Podcast_1600807338_645c5582d2.this.needsAutoPlay = false;
                } else if (Podcast_1600807338_645c5582d2.this.needsAutoPlay) {
                    if (serviceIdle) {
                        Podcast_1600807338_645c5582d2.this.playTrack(0);
                    }
                    Podcast_1600807338_645c5582d2.this.needsAutoPlay = false;
                }
            }
            // Triggers onPrepareOptionsMenu again so goto_current_track reflects the connected
            // service.
            Podcast_1600807338_645c5582d2.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            Podcast_1600807338_645c5582d2.this.audioServiceConnected = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it points the service at the shared cache file,
     * loads this screen's own cache file, gives the adapter the service as its row status source
     * and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast_1600807338_645c5582d2.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast_1600807338_645c5582d2.this.audioCacheBound = true;
            // These are the two file names the LOADED broadcast handler later matches to start
            // another sync.
            Podcast_1600807338_645c5582d2.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast_1600807338_645c5582d2.this.audioCacheService.loadCacheFileIfNotMarked("Podcast_1600807338_645c5582d2_cache.dat");
            // Reactivates the player when it already holds this playlist.
            if ((Podcast_1600807338_645c5582d2.this.audioService != null) && (Podcast_1600807338_645c5582d2.this.playlist != null)) {
                Playlist serviceList = Podcast_1600807338_645c5582d2.this.audioService.getPlaylist();
                if (Podcast_1600807338_645c5582d2.this.playlist.isSamePlaylist(serviceList)) {
                    Podcast_1600807338_645c5582d2.this.audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1600807338_645c5582d2.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(Podcast_1600807338_645c5582d2.this.audioCacheService);
            }
            Podcast_1600807338_645c5582d2.this.loadTask = new Podcast_1600807338_645c5582d2.CacheSyncTask();
            if (Podcast_1600807338_645c5582d2.this.loadTask != null) {
                Podcast_1600807338_645c5582d2.this.loadTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter loses its status source so rows stop reading from the
            // disconnected service.
            Podcast_1600807338_645c5582d2.this.audioCacheBound = false;
            Podcast_1600807338_645c5582d2.this.loadingTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1600807338_645c5582d2.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each run; BlinkTimer decides
     * when the runnable runs.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1600807338_645c5582d2.this.currentTimeView != null) {
                Podcast_1600807338_645c5582d2.this.currentTimeView.setVisibility(Podcast_1600807338_645c5582d2.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1600807338_645c5582d2.this.timeVisible = !Podcast_1600807338_645c5582d2.this.timeVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then re-posts itself one second
     * later only while the service reports playing, so the loop ends once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1600807338_645c5582d2.this.audioService != null) {
                if (Podcast_1600807338_645c5582d2.this.progressBar != null) {
                    int seekPosition = Podcast_1600807338_645c5582d2.this.audioService.getPosition();
                    // A position of -1 goes to the bar unchanged while the label shows 0:00
                    // instead of a formatted time.
                    if (seekPosition != -1) {
                        Podcast_1600807338_645c5582d2.this.progressBar.setProgress(seekPosition);
                        if (Podcast_1600807338_645c5582d2.this.currentTimeView == null) {
                            Podcast_1600807338_645c5582d2.this.currentTimeView = (TextView) Podcast_1600807338_645c5582d2.this
                                    .findViewById(R.id.time_current);
                        }
                        if (Podcast_1600807338_645c5582d2.this.currentTimeView != null) {
                            Podcast_1600807338_645c5582d2.this.currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        Podcast_1600807338_645c5582d2.this.progressBar.setProgress(seekPosition);
                        if (Podcast_1600807338_645c5582d2.this.currentTimeView == null) {
                            Podcast_1600807338_645c5582d2.this.currentTimeView = (TextView) Podcast_1600807338_645c5582d2.this
                                    .findViewById(R.id.time_current);
                        }
                        if (Podcast_1600807338_645c5582d2.this.currentTimeView != null) {
                            Podcast_1600807338_645c5582d2.this.currentTimeView.setText("0:00");
                        }
                    }
                    // postDelayed on the view runs on the UI thread; without a repost the loop
                    // simply stops.
                    if (Podcast_1600807338_645c5582d2.this.audioService.isPlaying()) {
                        Podcast_1600807338_645c5582d2.this.progressBar.postDelayed(Podcast_1600807338_645c5582d2.this.progressUpdater,
                                1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent that the cache service can fire after a
     * download. With flags 0, a PendingIntent matching an existing one in intent and request code
     * is reused with the old extras, so callers pass a fresh code such as RequestCodes.next().
     */
    static PendingIntent playPendingIntent(Context context, Playlist playlist, int track, String episodeTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, track, episodeTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id and
     * the PlaylistManager prefs name, plus a nested PendingIntent for a PlaylistManager load of
     * the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1600807338_645c5582d2_PlaylistManager.getPrefsName());
        // A null or empty title is left out rather than sent as an empty extra.
        if ((episodeTitle != null) && !episodeTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", episodeTitle);
        }
        Intent loadIntent = Podcast_1600807338_645c5582d2_PlaylistManager.createLoadIntent(context,
                "Podcast_1600807338_645c5582d2_playlist.json");
        // The nested PendingIntent gets its own request code so it does not collide with another
        // one built from the same load intent.
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the "listening to" text: the title, then a parenthesized list of whichever of artist,
     * album and formatted date are non-empty, then the uri. Example: title "Ep 1", artist "Host",
     * no album, a date → "Ep 1 (Host, <date>) <uri>". Without a title the label is just the uri,
     * and for a null item it is empty, in each case passed through R.string.listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtst = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.date;
                boolean hasArtist = (itemArtst != null) && (itemArtst.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                // Parentheses are added only when at least one of the three extra fields is
                // present; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    label = itemTitle + " (";
                    if (hasArtist) {
                        label += itemArtst;
                        if (hasAlbum) {
                            label += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date, joined to what precedes it by a comma.
                            label += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        label += itemAlbum;
                        if (hasYear) {
                            label += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        label += DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    label += ")";
                } else {
                    label = itemTitle;
                }
                if (label.length() > 0) {
                    label += " ";
                }
                // The uri is appended even when a title exists, separated by a space.
                label += audioItem.uri;
            } else {
                // Without a title the uri alone is the label; a null or empty uri leaves it empty.
                String itemFile = audioItem.uri;
                if ((itemFile != null) && (itemFile.length() > 0)) {
                    label = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records which sound change and which item are pending, then makes sure
     * WRITE_EXTERNAL_STORAGE is held. If granted, the change is applied at once and the pending
     * pair cleared; if not, the system is asked, first through a rationale dialog when Android
     * says one is due. The grant arrives in onRequestPermissionsResult, which reads
     * permissionItemId, so both fields are set before any request.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener; only OK starts the system
                                // request with the stored code, and any other result drops the
                                // pending change.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1600807338_645c5582d2.this, new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, Podcast_1600807338_645c5582d2.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Podcast_1600807338_645c5582d2.this.permissionRequestCode = -1;
                                        Podcast_1600807338_645c5582d2.this.permissionItemId = -1;
                                        break;
                                    default:
                                        Podcast_1600807338_645c5582d2.this.permissionRequestCode = -1;
                                        Podcast_1600807338_645c5582d2.this.permissionItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast_1600807338_645c5582d2.this.permissionRequestCode = -1;
                                Podcast_1600807338_645c5582d2.this.permissionItemId = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes straight to the system, and the pending
                // fields stay set for the result callback.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map to the RingtoneManager types and any
            // other code does nothing before the pair is cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; callers pass 0 or 86400000 (one day). The answer comes back as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into a full expand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.action.LOAD",
                null, this, Podcast_1600807338_645c5582d2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1600807338_645c5582d2_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending task and item at once, then posts the dialog work to the handler so it
     * runs on the handler's thread whatever thread called this. The posted code removes progress
     * dialog 3, fills the track-info fields and shows dialog 2, whose onPrepareDialog copies them
     * into the views.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast_1600807338_645c5582d2.this.removeDialog(3);
                            String delim = System.getProperty("line.separator");
                            String metaSummary;
                            // The != test compares references with what DownloadResult.empty()
                            // returns, so only that value, or null, takes the title-only path.
                            if ((result != null) && (result != DownloadResult.empty())) {
                                Podcast_1600807338_645c5582d2.this.trackInfoTitle =
                                        (result.getSongTitle().length() > 0) ? (item.title + delim + delim + result.getSongTitle()) : item.title;
                                // A non-zero status selects the online string; each statistic sits
                                // on its own line joined with the platform line separator.
                                metaSummary = Podcast_1600807338_645c5582d2.this
                                        .getString(result.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + delim
                                        + Podcast_1600807338_645c5582d2.this.getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                        + delim
                                        + Podcast_1600807338_645c5582d2.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + delim
                                        + Podcast_1600807338_645c5582d2.this.getString(R.string.metadata_max_listeners, result.maxListeners) + delim
                                        + Podcast_1600807338_645c5582d2.this.getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                Podcast_1600807338_645c5582d2.this.trackInfoTitle = item.title;
                                metaSummary = "";
                            }
                            Podcast_1600807338_645c5582d2.this.trackInfoShoutcast = metaSummary;
                            // Artist, album and year are emptied so rows from an earlier item do
                            // not linger in the reused dialog view.
                            Podcast_1600807338_645c5582d2.this.trackInfoArtist = "";
                            Podcast_1600807338_645c5582d2.this.trackInfoAlbum = "";
                            Podcast_1600807338_645c5582d2.this.trackInfoYear = "";
                            Podcast_1600807338_645c5582d2.this.trackInfoDescription = item.description;
                            // Each new item opens the dialog scrolled to the top.
                            Podcast_1600807338_645c5582d2.this.trackInfoScrollY = 0;
                            Podcast_1600807338_645c5582d2.this.showingTrackInfo = true;
                            Podcast_1600807338_645c5582d2.this.showDialog(2);
                            Podcast_1600807338_645c5582d2.this.hasNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the REPEAT_MODE preference
     * (stored by enum name), then shows msg in the shared toast when it is non-empty. Menu callers
     * pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5592.app130677.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0) && (msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons, so the callback must tell them apart by the which
     * value; the cancel listener covers dismissal such as the back key, where no button is
     * pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // True when the cached copy of the given file exists on storage for the given cache service.
    private boolean isFileInCache(AudioCacheService cacheService, String fileName) {
        // Stops on a null service or a null or empty name before touching storage, then checks the
        // path that getFilePath gives for the cache's file name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, false for null or an equal uri.
     * Dialog 3 fetches live-stream info only when this is true and otherwise shows the item with
     * an empty result straight away.
     */
    private boolean hasNewHtml(String fileName) {
        boolean isNew = false;
        if (fileName != null) {
            if (!fileName.equals(this.lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * The write-settings grant cannot be requested with a runtime dialog, so after the rationale
     * OK opens the system's manage-write-settings screen for this package with request code 50.
     * onActivityResult then re-checks the grant and continues into requestStoragePermission with
     * the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.permissionRequestCode = requestCode;
        this.permissionItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                Podcast_1600807338_645c5582d2.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1600807338_645c5582d2.this.permissionRequestCode = -1;
                                Podcast_1600807338_645c5582d2.this.permissionItemId = -1;
                                break;
                            default:
                                Podcast_1600807338_645c5582d2.this.permissionRequestCode = -1;
                                Podcast_1600807338_645c5582d2.this.permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1600807338_645c5582d2.this.permissionRequestCode = -1;
                        Podcast_1600807338_645c5582d2.this.permissionItemId = -1;
                    }
                });
    }

    // Carries the current track and player state of the service's playlist over to a newly loaded one.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Keeps the service on its track when a freshly loaded playlist replaces the old one. If
        // the service's list does not match the activity's old list but is the same playlist as
        // the new one, the current index is recomputed: kept when it still points at the playing
        // item, otherwise found by item and then by uri in the new list. Example: the service
        // reports -1 while item X plays and X sits at 6 in the new list, so 6 becomes current.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // A playlist from another screen is left untouched and the service keeps
                        // playing it.
                        return;
                    }
                    int playIndex = current.getCurrentIndex();
                    if ((playIndex == -1) || !AudioItem.areSame(current.getItem(playIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // isValidIndex rejects the -1 of failed lookups, leaving the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The player's state is copied onto the new list before the service receives it.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for state saving and writes it to the title view, looking the view up
     * again after the cache was cleared.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Marks the index current locally, gives the playlist to the service and sends its play action
     * with the index; when the cache service has a stored position for the uri, SEEK_TO resumes
     * there. Nothing is sent when the adapter has no item at that index or no service is connected
     * yet. If the service is not marked connected it is also bound so its connection callback
     * runs.
     */
    private void playTrack(int trackID) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackID);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackID);
        }
        if ((track != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackID);
            if (this.audioCacheService != null) {
                int seekPos = this.audioCacheService.getProgress(track.uri);
                // A negative stored position adds no seek extra; zero is still sent.
                if (seekPos >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            this.titleView = null;
            if (!this.audioServiceConnected) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the item to SetRingtoneService with its folder and the ringtone type after a chain of
     * checks, each failing with a long toast: external storage mounted, a playlist, a valid index,
     * not a live stream. For TYPE_RINGTONE it also needs isNonPhoneDevice() to return true, which
     * by its code means no TelephonyManager or a phone type other than NONE; notification and
     * alarm skip that test.
     */
    private void setRingtone(int trackID, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackID)) {
                    audioItem = this.playlist.getItem(trackID);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if ((isNonPhoneDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Returns the lower-cased activity type with an _event suffix, giving podcast_event.
     */
    private static String getAnalyticsEvent() {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Asks the PlaylistManager service to build the playlist from the resource arrays. A playlist
     * built with this screen's name and modes, with no tracks added here, is published as the
     * manager's current playlist, and the intent names the files, titles, descriptions and types
     * arrays and asks for the result to be saved to the JSON file. A PLAYLIST_EXPANDED broadcast,
     * or an ERROR with ERROR_EXPANDING status, later hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1600807338_645c5582d2_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1600807338_645c5582d2/podcast_playlist_57";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // getPlayMode keeps the present shuffle setting while repeat always starts OFF.
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2_Episode";
        Podcast_1600807338_645c5582d2_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1600807338_645c5582d2_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1600807338_645c5582d2_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1600807338_645c5582d2_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1600807338_645c5582d2_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1600807338_645c5582d2_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist and
     * cache source, then restores the saved scroll position. When both playlist and service exist
     * it also consumes an autoplay request: the track starts if the service is stopped, or paused
     * on another playlist.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast_1600807338_645c5582d2));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStatusSource(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            // Without a service the request stays pending, and the audio connection callback
            // handles it once the service arrives.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!isRunningPlaylist) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    // Reset even when nothing started, so a later reload never replays it.
                    autoPlayTrack = -1;
                } else if (needsAutoPlay) {
                    boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!isRunningPlaylist) {
                            playTrack(0);
                        }
                    }
                } else {
                    // With no autoplay request there is nothing to clear, so the method ends here.
                    return;
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Shuffle mode from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode currentShuffleMode = null;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    currentShuffleMode = audioService.getShuffleMode();
                } else {
                    currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return currentShuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListState in this activity's private preferences, 0
     * when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION), and
     * with a playlist also its playback state name and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not audio is
     * actually playing; prev, next and AudioServiceReceiver use it to tell whether service events
     * concern this list.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything but
     * PHONE_TYPE_NONE; setRingtone requires true for the ringtone type.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Expands the refresh item's action view to show progress; when the menu is not built yet it
     * sets progressWhenReady instead so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        boolean when = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            when = false;
        }
        this.progressWhenReady = when;
    }

    /**
     * Collapses the action view and drops any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Publishes the current playlist to the PlaylistManager and asks it to write the JSON file;
     * the manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.action.SAVE",
                null, this, Podcast_1600807338_645c5582d2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1600807338_645c5582d2_playlist.json");
        Podcast_1600807338_645c5582d2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row, ignoring negative positions. The intent carries only the
     * index, so the playlist itself is published through PlaylistManager.setCurrentPlaylist first.
     * The start goes through AdLoader.showInterstitial with an ActivityLaunchAction that performs
     * it.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1600807338_645c5582d2_Episode.class);
        // CLEAR_TOP removes screens above an existing episode screen in the task instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1600807338_645c5582d2_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds a row's menu from the item and its cache state. Remote items not yet downloaded can
     * get download-and-play, download, cancel, stream, pause, stop and rewind depending on
     * CacheState; local or downloaded items get play, pause, stop, rewind and delete. Pause, stop
     * and player rewind need the row to be the current index of the playlist the service holds;
     * otherwise rewind appears only when the cache stores a position. Without a cache service only
     * share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isRunningPlaylist = (this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // checkboxRequired means this row is the service's current track of this same
                // playlist.
                boolean checkboxRequired = isRunningPlaylist && this.playlist.isCurrentIndex(position);
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !this.audioCacheService.isDownloaded(audioItem.uri)) {
                    if (showDownloadItems) {
                        CacheItem.CacheState downloadState = this.audioCacheService.getState(audioItem.uri);
                        // Download entries appear only when nothing is queued, downloading,
                        // downloaded or playing for the uri; download-and-play is also hidden
                        // while streaming.
                        if ((downloadState != CacheItem.CacheState.QUEUED) && (downloadState != CacheItem.CacheState.DOWNLOADING)
                                && (downloadState != CacheItem.CacheState.DOWNLOADED) && (downloadState != CacheItem.CacheState.PLAYING)) {
                            if (this.audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = this.audioCacheService.getState(audioItem.uri);
                    // Stream is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    if ((streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING)) {
                        menu.add(CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (checkboxRequired && this.audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (checkboxRequired && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
                            menu.add(CONTEXT_REWIND_FROM_CACHE, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_REWIND_FROM_CACHE, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // In this branch the local playlist's playbackState decides, not a query to
                    // the service.
                    AudioService.PlaybackState playerState = this.playlist.playbackState;
                    // Play is offered unless this row is the current track and its state is
                    // Playing.
                    if (!checkboxRequired || (playerState != AudioService.PlaybackState.Playing)) {
                        menu.add(CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (checkboxRequired) {
                        if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
                            menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
                            menu.add(CONTEXT_REWIND_FROM_CACHE, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_REWIND_FROM_CACHE, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if ((audioItem != null) && this.audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(CONTEXT_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.showShareItem) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1600807338_645c5582d2_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen: if the grant is now held and a
     * change is pending, it continues into the storage step, otherwise the pending change is
     * dropped. Every request code is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((this.permissionRequestCode != -1) && (this.permissionItemId != -1)) {
                        requestStoragePermission(this.permissionRequestCode, this.permissionItemId);
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play gives this playlist to the service and plays its current
     * index; pause and stop only send the service actions. Prev and next go through the service
     * when it holds this playlist, and otherwise just move the local current index and redraw.
     * Shuffle toggles SEQUENTIAL and SHUFFLE on the local playlist only, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF through setRepeatMode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Falls back to index 0 when there is no playlist.
                    int trackPlayed = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackPlayed);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1600807338_645c5582d2");
                }
            } else if (viewID == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playMode = getPlayMode();
                String msg;
                // Any mode other than SEQUENTIAL counts as on, so pressing always returns to
                // SEQUENTIAL from it.
                if (playMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    playMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                } else {
                    playMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                if (playlist != null) {
                    playlist.shuffleMode = playMode;
                }
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(msg);
                this.toast.show();
            } else if (viewID == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id holding the list
     * position. Each group handled here returns true so the superclass never sees it; unknown
     * groups and a NO_POSITION id go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean doDefault = true;
        int groupID = item.getGroupId();
        int listIndex = item.getItemId();
        if (listIndex != RecyclerView.NO_POSITION) {
            if (groupID == 1) {
                // Where canWriteSettings is false the write-settings screen comes first, then the
                // storage permission; codes 1, 2 and 3 travel unchanged through both steps.
                if (this.pendingRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, listIndex);
                    } else {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                doDefault = false;
            } else if (groupID == 2) {
                if (this.pendingNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, listIndex);
                    } else {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                doDefault = false;
            } else if (groupID == 3) {
                if (this.pendingAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, listIndex);
                    } else {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                doDefault = false;
            } else if (groupID == CONTEXT_SHARE) {
                if (this.showShareItem) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String message = buildTrackLabel(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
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
                doDefault = false;
            } else if (groupID == CONTEXT_TRACK_INFO) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(listIndex);
                    if (audioItem != null) {
                        // Dialog 3's onPrepareDialog reads pendingItem to start the fetch, so it
                        // has to be set before showDialog.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                doDefault = false;
            } else if (groupID == CONTEXT_DOWNLOAD_AND_PLAY) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(listIndex);
                    // Local items and live streams are skipped, so the choice does nothing for
                    // them.
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                        // A fresh request code keeps this play PendingIntent separate from earlier
                        // ones made for other tracks.
                        int nextRequestCode = RequestCodes.next();
                        PendingIntent playIntent = playPendingIntent(this, playlist, listIndex, audioItem.title, nextRequestCode);
                        if (playIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same autoplay
                            // PendingIntent in its extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1600807338_645c5582d2");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                doDefault = false;
            } else if (groupID == CONTEXT_DOWNLOAD_ONLY) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(listIndex);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                doDefault = false;
            } else if (groupID == CONTEXT_CANCEL_DOWNLOAD) {
                if (this.playlist != null) {
                    if (this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                doDefault = false;
            } else if ((groupID == CONTEXT_STREAM) || (groupID == CONTEXT_PLAY)) {
                playTrack(listIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1600807338_645c5582d2");
                doDefault = false;
            } else if (groupID == CONTEXT_PAUSE) {
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        // Pause and stop act only when the row is the service's current track of
                        // this playlist, the same test the menu used to offer them.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                doDefault = false;
            } else if (groupID == CONTEXT_STOP) {
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                doDefault = false;
            } else if (groupID == CONTEXT_REWIND_FROM_CACHE) {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    // For the loaded track the player seeks to 0 as well as clearing the stored
                    // progress; other rows only have their stored progress cleared, which needs
                    // the cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(listIndex), 0);
                        changed = true;
                    }
                    // The list is redrawn after either reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                doDefault = false;
            } else if (groupID == CONTEXT_DELETE_FROM_CACHE) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                doDefault = false;
            }
        }
        return doDefault ? super.onContextItemSelected(item) : true;
    }

    /**
     * Sets up the list, restores dialog and menu state from a saved bundle, reads AutoPlayTrack
     * only on a fresh launch, then obtains the playlist. When the PlaylistManager is idle, an
     * expandable playlist is requested from it and shown later by the receiver, and any other
     * playlist is built from the resource arrays and shown at once. When the manager is already
     * loading or expanding nothing new is started and the receiver delivers its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1600807338_645c5582d2_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAccentColor(this);
        }
        boolean isShowTrackInfoFromPreviousInstance = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            // A saved pendingItem means a track-info fetch was under way; the playlist is then
            // requested with a max age of 0 below.
            this.pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
            if (this.pendingItem != null) {
                isShowTrackInfoFromPreviousInstance = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        // Only on a fresh launch, so recreation does not repeat the autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsAutoPlay = false;
        if (Podcast_1600807338_645c5582d2_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600807338_645c5582d2_track_types,
                    R.array.Podcast_1600807338_645c5582d2_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // Max age 0 while track info was shown or being fetched, otherwise 86400000 ms,
                // which is one day.
                long maxAgeMillis = (this.showingTrackInfo || isShowTrackInfoFromPreviousInstance) ? 0L : 86400000L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1600807338_645c5582d2/podcast_playlist_57";
                // The non-expandable path fills the expander from the four resource arrays
                // directly, so no manager round trip is needed.
                expander = expander.addTracks(this, R.array.Podcast_1600807338_645c5582d2_track_files, R.array.Podcast_1600807338_645c5582d2_track_titles,
                        R.array.Podcast_1600807338_645c5582d2_track_descriptions, R.array.Podcast_1600807338_645c5582d2_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2_Episode";
                this.playlist = expander.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh launch the flags are computed so the refresh item can appear; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600807338_645c5582d2_track_types,
                        R.array.Podcast_1600807338_645c5582d2_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // An expand already running shows its progress again in this new instance.
            if (Podcast_1600807338_645c5582d2_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in the reusable inflated view, 3 is an
     * indeterminate progress dialog whose cancel stops the fetch. A managed dialog is created once
     * and then passed to onPrepareDialog on each showDialog; removeDialog(3) discards the progress
     * dialog so the next request creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Podcast_1600807338_645c5582d2.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast_1600807338_645c5582d2.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel acts only while a task is pending; the task is cancelled,
                                // the pending pair cleared and the dialog discarded.
                                if (Podcast_1600807338_645c5582d2.this.pendingTask != null) {
                                    Podcast_1600807338_645c5582d2.this.pendingTask.cancel(true);
                                    Podcast_1600807338_645c5582d2.this.pendingTask = null;
                                    Podcast_1600807338_645c5582d2.this.pendingItem = null;
                                    Podcast_1600807338_645c5582d2.this.removeDialog(3);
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
     * Inflates the menu, then keeps or removes the share and refresh items by showShareMenu and
     * needRefreshAction. The refresh item is stored for progress display, and a request made
     * before the menu existed is replayed here through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareMenu) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels a running info fetch and drops the pending item and service reference; unbinding
     * itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items set the local mode but still pass to the superclass;
     * repeat items go through setRepeatMode without a toast, or pass on without a playlist.
     * goto_current_track opens the episode screen only when the service holds this playlist with a
     * current index, else it toasts. Share uses the service's now-playing text and item uri when
     * active, else the playlist's current item, falling back to the app name. Refresh saves the
     * list position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                processed = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                break;
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int indexShowing = playlist.getCurrentIndex();
                    if (isRunningPlaylist && (indexShowing != -1)) {
                        Intent intent = new Intent(this, Podcast_1600807338_645c5582d2_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", indexShowing);
                        Podcast_1600807338_645c5582d2_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        // Breaking inside the if skips the no_current_track toast below.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareString = "";
                if ((this.audioService != null) && (this.audioService.isActive())) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared, so an idle player falls back to
                    // the item uri or the app name.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareString = buildTrackLabel(audioItem);
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                this.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1600807338_645c5582d2");
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                processed = false;
                break;
        }
        return processed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playback state on each pause, so restoreScrollPosition returns to
     * the same row when the list is set up again.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title and toggles the
     * heading, divider and text of each info row by whether its field is empty. For dialog 3 it
     * starts the fetch for pendingItem: live streams through a Downloader unless hasNewHtml
     * rejects the uri, assets through an AssetInfoTask on the opened asset descriptor, other items
     * through a RemoteInfoTask, each listener given this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingText;
        View headingLine;
        TextView infoText;
        switch (id) {
            case 2:
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the track_has_no_title string instead of a
                            // blank line.
                            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                                titleText.setText(this.trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        headingText = this.trackInfoView.findViewById(R.id.artist_heading);
                        headingLine = this.trackInfoView.findViewById(R.id.artist_line);
                        infoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                            if (headingText != null) {
                                headingText.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(this.trackInfoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) {
                                headingText.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        headingText = this.trackInfoView.findViewById(R.id.album_heading);
                        headingLine = this.trackInfoView.findViewById(R.id.album_line);
                        infoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                            if (headingText != null) {
                                headingText.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(this.trackInfoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) {
                                headingText.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        headingText = this.trackInfoView.findViewById(R.id.year_heading);
                        headingLine = this.trackInfoView.findViewById(R.id.year_line);
                        infoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                            if (headingText != null) {
                                headingText.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(this.trackInfoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) {
                                headingText.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        headingText = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        infoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                            if (headingText != null) {
                                headingText.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(this.trackInfoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null) {
                                headingText.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        headingText = this.trackInfoView.findViewById(R.id.description_heading);
                        headingLine = this.trackInfoView.findViewById(R.id.description_line);
                        infoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                            if (headingText != null) {
                                headingText.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(this.trackInfoDescription);
                                infoText.setVisibility(View.VISIBLE);
                                // scrollTo is posted so it runs after the new text is laid out;
                                // ScrollView clamps scrollTo to the current content height, so an
                                // immediate call could be cut short.
                                final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scroll.scrollTo(0, Podcast_1600807338_645c5582d2.this.trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        } else {
                            if (headingText != null) {
                                headingText.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem trackItem = this.pendingItem;
                if (trackItem != null) {
                    // Live streams are queried through the Downloader, other items through an info
                    // task.
                    if (trackItem.type.isLiveStream()) {
                        final String current = trackItem.uri;
                        if (this.hasNewHtml(current)) {
                            this.pendingItem = trackItem;
                            Downloader.DownloadListener listener = new Podcast_1600807338_645c5582d2TrackInfoDownloadListener(this, trackItem);
                            Downloader downloader = new Downloader(listener);
                            this.pendingTask = downloader;
                            downloader.execute(new String[] { current });
                        } else {
                            this.showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    } else {
                        this.pendingItem = trackItem;
                        TrackInfoTask.Listener listener = new Podcast_1600807338_645c5582d2TrackInfoLoadedCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String assetFileName = trackItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Assets inside a folder are opened at folder/uri; example: folder
                                // "ep" and uri "a.mp3" give "ep/a.mp3".
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }
                                // openFd throws for a missing asset or one stored compressed; the
                                // catch below then shows the item with an empty result instead.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Podcast_1600807338_645c5582d2.this.showTrackInfo(trackItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.pendingTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1600807338_645c5582d2.this.removeDialog(3);
                                    Toast.makeText(Podcast_1600807338_645c5582d2.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist with a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean canShow = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int indexShowing = playlist.getCurrentIndex();
                if (isRunningPlaylist && (indexShowing != -1)) {
                    canShow = true;
                }
            }
            gotoItem.setVisible(canShow);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the pending change for codes 1, 2 and 3 when the first result is a grant, using
     * permissionItemId saved before the request; other codes go to the superclass. An empty
     * grantResults counts as denied. The pending pair is cleared in each case, so a denied change
     * has to be chosen again from the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemId = -1;
    }

    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED leads to another
     * expand, SAVED to a load with a one-day max age, and any other status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1600807338_645c5582d2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Sets retained, which stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and menu state onCreate reads back. The scroll offset is taken from the
     * live view only while the info dialog is showing, and pendingItem is stored only while a
     * fetch is under way, which onCreate treats as a cue to reload with max age 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, this.pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, this.progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds AudioService with a START intent and starts and binds AudioCacheService, each at most
     * once per start thanks to the flags, then registers the four receivers. If the cache service
     * is still bound it only re-points the two cache files. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioServiceConnected && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed; audioService is filled later by the
            // connection callback, not here.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service running after onStop unbinds,
            // until it is stopped.
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && (this.audioCacheService != null)) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadCacheFileIfNotMarked("Podcast_1600807338_645c5582d2_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, requests a cache save and unregisters the receivers, resetting
     * each flag so the next onStart binds and registers afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Podcast_1600807338_645c5582d2_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        if (this.audioServiceConnected || this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceConnected = false;
            this.audioServiceBinding = false;
        }
        // The adapter stops reading cache status before the cache service is released below.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // The save request is made while audioCacheService still holds the service, before the
        // field is set to null.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheStarted) {
            this.unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached view references are dropped and any refresh progress hidden.
        this.titleView = null;
        this.progressBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A reported -1 leaves the previous toolbar color in place.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with storage
     * and the player. Pinned entries lose the pin when storage is missing or the file is gone;
     * DOWNLOADED entries are pinned when the file exists, else reset to NONE. With the audio
     * service present it also stops stale PLAYING or STREAMING entries, queues downloads for
     * QUEUED remote items when StorageUtils.isDownloadAllowed() is true, and marks the current
     * track PLAYING, STREAMING or PAUSED. onPostExecute redraws the list only when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Boolean isChanged = false;
            // A local copy keeps one service reference for the whole pass even if onStop clears
            // the field meanwhile.
            final AudioCacheService audioCacheService = Podcast_1600807338_645c5582d2.this.audioCacheService;
            CacheItem item;
            if ((Podcast_1600807338_645c5582d2.this.playlist != null) && (audioCacheService != null)) {
                boolean hasStorage = StorageUtils.isExternalStorageAvailable();
                boolean needWiFi = StorageUtils.isDownloadAllowed();
                if (Podcast_1600807338_645c5582d2.this.audioService != null) {
                    boolean isRunningPlaylist = Podcast_1600807338_645c5582d2.this.playlist.isSamePlaylist(Podcast_1600807338_645c5582d2.this.audioService.getPlaylist());
                    // When the service holds another playlist currentItem is AudioItem.empty(),
                    // and isCurrentTrack is computed against it for each row.
                    AudioItem currentItem = isRunningPlaylist ? Podcast_1600807338_645c5582d2.this.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = Podcast_1600807338_645c5582d2.this.playlist.size();
                    // isCancelled is checked each iteration so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast_1600807338_645c5582d2.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isTracked(location)) {
                                item = audioCacheService.getItem(location);
                                if (item.pinned) {
                                    if (!hasStorage || !Podcast_1600807338_645c5582d2.this.isFileInCache(audioCacheService, item.fileName)) {
                                        audioCacheService.setPinned(location, false);
                                        isChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && Podcast_1600807338_645c5582d2.this.isFileInCache(audioCacheService, item.fileName)) {
                                        audioCacheService.setPinned(location, true);
                                    } else {
                                        audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // A QUEUED entry with downloads allowed goes to the download
                                // branch; every other entry goes through the playing-state check.
                                if (!needWiFi || (state != CacheItem.CacheState.QUEUED)) {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        // A row stays PLAYING or STREAMING only while it is the
                                        // service's current track of this playlist.
                                        if (!isRunningPlaylist || !isCurrentTrack) {
                                            audioCacheService.setState(location, CacheItem.CacheState.STOPPED);
                                            isChanged = true;
                                        }
                                    }
                                } else if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                            }
                            // Only the service's current track of this playlist gets a live state;
                            // if the player is neither playing nor paused that row is left as is.
                            if (isRunningPlaylist) {
                                if (isCurrentTrack) {
                                    if (Podcast_1600807338_645c5582d2.this.audioService.isPlaying()) {
                                        if (Podcast_1600807338_645c5582d2.this.audioService.isStreaming()) {
                                            audioCacheService.setState(location, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setState(location, CacheItem.CacheState.PLAYING);
                                        }
                                        isChanged = true;
                                    } else {
                                        if (Podcast_1600807338_645c5582d2.this.audioService.isPaused()) {
                                            audioCacheService.setState(location, CacheItem.CacheState.PAUSED);
                                            isChanged = true;
                                        } else {
                                            continue;
                                        }
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED checks run, and
                    // playing states are not touched.
                    int trackCount = Podcast_1600807338_645c5582d2.this.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast_1600807338_645c5582d2.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            if (audioCacheService.isTracked(location)) {
                                item = audioCacheService.getItem(location);
                                if (item.pinned) {
                                    // A pinned entry whose file is present needs no change.
                                    if (hasStorage && Podcast_1600807338_645c5582d2.this.isFileInCache(audioCacheService, item.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(location, false);
                                    isChanged = true;
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && Podcast_1600807338_645c5582d2.this.isFileInCache(audioCacheService, item.fileName)) {
                                        audioCacheService.setPinned(location, true);
                                    } else {
                                        audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast_1600807338_645c5582d2.this.playlist != null) {
                AudioCacheService service = Podcast_1600807338_645c5582d2.this.audioCacheService;
            }
            return isChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Skipped after a cancel, and when there is no recycler to redraw.
            if (!isCancelled() && changed && Podcast_1600807338_645c5582d2.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1600807338_645c5582d2.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop.
     */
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
     * Receives PlaylistManager results. LOADED and EXPANDED install the manager's current playlist
     * with repeat OFF and the present shuffle mode, sync it with the service, rebuild the adapter
     * and refresh the menu; LOADED also saves it and EXPANDED hides refresh progress. NOT_LOADED
     * starts a full expand, and an ERROR with ERROR_EXPANDING status hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as running this one, so it is handed the new list.
                boolean isRunningPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist startPlaylist = Podcast_1600807338_645c5582d2_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist != null) {
                    playlist = startPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (isRunningPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isRunningPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist startPlaylist = Podcast_1600807338_645c5582d2_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist != null) {
                    playlist = startPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    if (isRunningPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.Podcast_1600807338_645c5582d2.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: STATUS_CHANGE redraws the list, DELETED toasts when the uri is
     * in this playlist, LOADED for either of this screen's cache files starts a new CacheSyncTask
     * and redraws, and ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String urlString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((urlString != null) && (urlString.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(urlString);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                final String urlString = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if ((urlString != null) && (urlString.length() > 0) && (playlist != null)) {
                    int trackIndex = playlist.indexOfUri(urlString);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1600807338_645c5582d2.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (cacheFile != null) {
                    // Loads of other cache files are ignored.
                    if (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast_1600807338_645c5582d2_cache.dat")) {
                        loadTask = new CacheSyncTask();
                        if (loadTask != null) {
                            loadTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if ((errorMsg != null) && (errorMsg.length() > 0)) {
                    Toast.makeText(Podcast_1600807338_645c5582d2.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time label, and ERROR puts the message in the
     * title view through setTrackTitle so it is also saved with the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
}
