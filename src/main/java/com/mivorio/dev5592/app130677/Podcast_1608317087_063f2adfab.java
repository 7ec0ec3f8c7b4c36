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
 * The activity passes itself three times to the PlaylistAdapter it creates in refreshAdapter, so
 * row clicks and context-menu requests from the list come back into this class.
 */
public class Podcast_1608317087_063f2adfab extends MivorioActivity implements View.OnClickListener, PlaylistListener.ItemClickListener, PlaylistListener.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Static and true, so the two download entries in the item context menu are offered whenever
     * the cache state allows them.
     */
    private static boolean downloadEnabled = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached for the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last text passed to setTrackTitle, including service error messages; it is saved under
     * "StatusText" and put back into the title view in onCreate.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager llm;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated once when the stream info dialog is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset, so both expect it to exist while
     * trackInfoShowing is true.
     */
    private View trackInfoView;
    /**
     * This field and the trackInfo strings below hold what the stream info dialog shows.
     * showTrackInfo sets them, onPrepareDialog reads them, and they go through the saved-state
     * bundle so the dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog. It is non-null from the moment
     * the fetch is requested until showTrackInfo, a cancel or an asset failure clears it, and it
     * is saved as a Parcelable so onCreate can tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Whichever background fetch onPrepareDialog started (a stream Downloader, an AssetInfoTask or
     * a RemoteInfoTask); the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value is not queried again; onPrepareDialog shows an
     * empty result instead. The field is volatile, so a write made on any thread is seen by the
     * next read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager; onCreateOptionsMenu keeps the
     * refresh menu item only while this is set.
     */
    private boolean needRefresh;
    /**
     * Records a request to spin the refresh item that came before the menu existed;
     * onCreateOptionsMenu replays it and startRefreshSpinner clears it once the action view is
     * expanded.
     */
    private boolean refreshSpinning;
    /**
     * Whether the resource arrays describe a playlist that the manager must load or expand; it
     * decides the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true and autoPlayTrack is negative, the first track is played once the player service
     * is bound or the adapter is refreshed; both places reset it after one attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * The reconciliation pass currently in flight; each new pass replaces the reference, and
     * onStop cancels whichever one is held.
     */
    private CacheStatusTask cacheStatusTask;
    private Playlist playlist;
    private CacheStatusSource cacheSnapshot;
    /**
     * These three views are looked up lazily by id and dropped in onStop, so each is fetched again
     * from the layout on its next use.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private int toolbarColor;
    /**
     * Overwritten from PodcastPreferences in each onStart, so this starting value only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int unsetCursorX = -536870913;
    private int unsetCursorY = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceStarting is set as soon as
     * bindService is called. Together they stop onStart and playTrack from binding the player
     * twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Callback for the player binding. On connect it decides which playlist instance the service
     * and the screen share, starts a cache reconciliation and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's ServiceBinder, and the service instance is read from its
            // serviceReference; the null check below covers the case where that reference yields
            // null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Visibility of some options-menu items depends on service binding.
            serviceBound = true;

            // If the service holds no tracks it takes this playlist. If it already holds the same
            // playlist, the screen adopts the service's instance instead, so the current index and
            // playback state shown in the list are the service's own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on the activity and the service share one Playlist object, so
                    // shuffle, repeat and index changes made on this screen apply to the service's
                    // playlist too.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Playback state may have changed while unbound, so the cache states shown in the
                // rows are reconciled again.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Carry out a pending auto-play now that the audio service is there for it, unless
                // the service is busy with this playlist.
                boolean serviceIdle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index from the launch intent wins over autoPlayPending. The
                // index is reset after one attempt even when the service was busy, so a later
                // rebind does not replay it. For example, AutoPlayTrack 3 with a stopped service
                // plays track 3, while the same extra with the service paused on this very
                // playlist plays nothing and is dropped.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);   // Play this track now
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioCacheService audioCacheService;
    /**
     * Callback for the cache binding. On connect it selects the cache files, hands the service to
     * the adapter for row status and starts a reconciliation; on disconnect it detaches the
     * adapter from the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and then this screen's own cache file is
            // loaded unless the service reports it as marked; onStart repeats the same pair when
            // the binding already exists.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast_1608317087_063f2adfab_cache.dat");

            // When the player is on this playlist, it is set active again now that cache status is
            // available.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }

            // RecyclerView may be ready now, apprise it of the cache service
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }

            // The cache records are reconciled now that the service can be queried.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheBound = false;
            // Clearing the adapter's source stops the rows from asking a service whose process has
            // gone for download state.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(null);
            }
        }
    };

    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the message text instead
     * of queuing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted here by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the default display in onCreate; -1 means the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch; -1 means nothing to
     * auto-play. The player connection or refreshAdapter consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick applies the current value of statusTextVisible to the elapsed-time view and then
     * flips it, so successive ticks alternate between visible and invisible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
                statusTextVisible = !statusTextVisible;
            }
        }
    });
    private boolean statusTextVisible = false;

    /**
     * Updates the seek bar and the elapsed time while playing.
     */
    private Runnable seekUpdater = new Runnable() {
        // Reads the service position, shows it on the seek bar and formats it as elapsed time; a
        // position of -1 is passed to the bar as is and the text reads "0:00". It posts itself
        // again after 1000 ms only while the service reports playing, so the loop ends on its own
        // once playback pauses or stops.
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(pos));
                    }
                }
                else {
                    seekBar.setProgress(pos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Wraps the play intent for a later start of the player service. Flags of 0 mean an existing
     * PendingIntent with the same request code and an equal intent is returned unchanged, which is
     * why the caller passes a fresh code from RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String title,
                                                int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix and the title when it is
     * non-empty. It also nests a PendingIntent for the manager's load intent of this screen's
     * playlist JSON file under the PLAYLIST_LOAD_INTENT extra, each with its own fresh request
     * code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1608317087_063f2adfab_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1608317087_063f2adfab_PlaylistManager.createLoadIntent(
                context, "Podcast_1608317087_063f2adfab_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item. With a title, the album, artist and date that are
     * present are added in parentheses and the URI follows, e.g. title "Ep 1", no album, artist
     * "Ann" and a date give "Ep 1 (Ann, <short date>) <uri>". Without a title only the URI is
     * used. The result is always passed through the listening_to string resource, so even a null
     * item yields that formatted text around an empty name.
     */
    private String describeTrack(AudioItem item) {
        String streamName = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String albumName = item.album;
            String artistName = item.artist;
            String releaseDate = item.date;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasDate = releaseDate != null && releaseDate.length() > 0;
            streamName = item.title;
            // Parentheses are added only when at least one of album, artist or date is non-empty;
            // a title alone is followed directly by the URI.
            if (hasAlbum || hasArtist || hasDate) {
                streamName += " (";
                if (hasAlbum) {
                    streamName += albumName;
                    if (hasArtist) {
                        streamName += ", " + artistName;
                    }
                    if (hasDate) {
                        // The date string is parsed by DateParser and formatted with the date
                        // shown and every field abbreviated, in the device's locale.
                        Date relDate = DateParser.parse(releaseDate);
                        streamName += ", " + DateUtils.formatDateTime(this,
                                relDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasArtist) {
                    streamName += artistName;
                    if (hasDate) {
                        Date relDate = DateParser.parse(releaseDate);
                        streamName += ", " + DateUtils.formatDateTime(this,
                                relDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasDate) {
                    Date relDate = DateParser.parse(releaseDate);
                    streamName += DateUtils.formatDateTime(this,
                            relDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                streamName += ")";
            }
            if (streamName.length() > 0) {
                streamName += " ";
            }
            // A title is present in this branch, so the URI always comes after a single space.
            streamName += item.uri;
        }
        else if (item != null && item.uri != null) {
            if (item.uri.length() > 0) {
                streamName += item.uri;
            }
        }
        return getString(R.string.listening_to, streamName);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1608317087_063f2adfab_activity_title);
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
     * The parent class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    int accentColor = -1;
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared ParentChecker for the "material" key.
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
     * Negative positions are ignored. The episode screen receives only the index under
     * "TRACK_INDEX", so the playlist is first published as the manager's current playlist for the
     * index to refer to; the launch itself goes through AdLoader.showInterstitial with an
     * ActivityLaunchAction.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Launch the Podcast_1608317087_063f2adfab_Episode subactivity.
        Intent intent = new Intent(this, Podcast_1608317087_063f2adfab_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1608317087_063f2adfab_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the item menu from cache state and playback state. Each entry's group id selects the
     * action in onContextItemSelected and its item id is the row position. When the cache service
     * is not bound, only the share entry can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // This branch covers remote items that are not local files and not yet downloaded; the
            // else branch covers local, downloaded or non-remote items and offers play, pause,
            // stop, rewind and delete.
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    boolean canBeDownloaded = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(item.uri);
                        // Download is offered only when the item is not already queued,
                        // downloading, downloaded or playing, for example in a state such as NONE
                        // or STREAMING.
                        canBeDownloaded = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canBeDownloaded) {
                        // Download-and-play is left out while the item is streaming, but plain
                        // download is still offered.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = audioCacheService != null
                        && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canBeStreamed = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getState(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canBeStreamed = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                }
                if (canBeStreamed) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // Pause, stop and rewind concern the active track: the service must be on this
                // playlist and this row must be its current index.
                boolean isActiveTrack = false;
                if (audioService != null && playlist != null) {
                    isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                }
                if (isActiveTrack) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears for the active track once the service position is past
                        // zero; for any other track it appears when the cache service has a saved
                        // progress above zero.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // For downloaded or local items the state comes from the playlist's playbackState
                // field rather than from the service.
                boolean isActiveTrack = false;
                if (audioService != null && playlist != null) {
                    isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                }
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is the active track and is already playing.
                if (!isActiveTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isActiveTrack) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for the active track in any state except Stopped, including
                    // Preparing and paused states.
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items the cache service reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added after any other entries whenever the share menu is enabled, whatever the
        // cache state.
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called by the fetch listeners with the result for one item. It clears the fetch references
     * first, so a later cancel of the progress dialog finds no task, and then does all dialog work
     * in a runnable posted to the UI-thread handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG_ID_PROGRESS);
                    String desc = "";
                    // The comparison is by reference, so only the very instance returned by
                    // DownloadResult.empty() counts as having no stream data.
                    if (result != null && result != DownloadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        // When the stream reports a song title it is placed under the item title
                        // after a blank line, e.g. "Morning Show", two separators, then "Track A";
                        // otherwise the item title alone is used.
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + sep + sep + result.getSongTitle()
                                : item.title;
                        // The stream block lists online or offline status, then current and unique
                        // listeners, peak listeners, max listeners and bitrate, one per line.
                        desc = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + sep + getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners,
                                    result.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners,
                                    result.maxListeners)
                                + sep + getString(R.string.metadata_bitrate,
                                    result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = desc;
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; the flag set next is what makes
                    // onPrepareDialog fill the view.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG_ID_STREAM);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs when the user comes back from the system write-settings screen. If the permission is
     * now granted, the remembered sound type and track continue to the storage permission step;
     * otherwise both pending values are reset to -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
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
     * Handles the transport buttons and the shuffle and repeat indicators; a null view or an
     * unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play first gives the service this playlist and then sends PLAY for the
                        // playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX",   // Resume the current track
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast_1608317087_063f2adfab");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is on this playlist it moves to the previous track itself;
                    // otherwise only the local current index moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    // Same split as previous: the service advances when it plays this playlist,
                    // otherwise the local playlist advances with a MANUAL reason.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle has two states and the tap flips between them. The new mode is
                    // stored only on the playlist, and the toast reports the new state even when
                    // there is no playlist to store it on.
                    Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                    String msg;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    break;
                }
                case R.id.indicator_repeat: {
                    // Rotates between repeating the current track, repeating all tracks
                    // and no repeating.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                           break;
                        }
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Request code used when opening the system write-settings screen; onActivityResult matches on
     * it.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * A sound type code (1 ringtone, 2 notification, 3 alarm) and a track index waiting for a
     * permission answer; -1 in both means nothing is pending. They are reset after a result, a
     * refusal or a cancel.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * These flags are false, so the ringtone, notification and alarm actions in
     * onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * shareMenuEnabled gates the share entry in the item menu and its handler; shareActionShown
     * decides whether the toolbar share item is kept and shown as an action.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;

    /**
     * Key under which setRepeatMode writes the repeat mode name; PREF_LIST_INDEX is the key for
     * the first fully visible row.
     */
    private static final String PREF_OUR_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Ids passed to showDialog and removeDialog: 2 is the info dialog and 3 is the progress dialog
     * shown while the info is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID_STREAM = 2;
    private static final int TRACK_INFO_DIALOG_ID_PROGRESS = 3;
    /**
     * True while the info dialog is meant to be on screen; its OK and cancel handlers clear it,
     * and it is saved so onCreate can tell the dialog was open.
     */
    boolean trackInfoShowing;

    /**
     * Dispatches on the menu group id set in onCreateItemContextMenu, with the item id as the row
     * position. An item id of -1 and unknown groups go to the superclass; every handled group
     * returns true even when its guards stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Setting a sound needs two permissions in turn: first write-settings, then storage.
            // With write-settings already granted the flow starts at the storage step, otherwise
            // at the settings dialog.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // This only shows the progress dialog; onPrepareDialog then reads pendingItem and
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(Podcast_1608317087_063f2adfab.TRACK_INFO_DIALOG_ID_PROGRESS);
                    }
                }
                break;
            }
            // Shares a text built by describeTrack for the selected row, and shows an error toast
            // when there is no playlist or no item.
            case 4: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String streamName = describeTrack(item);
                            if (streamName.length() == 0) {
                                streamName = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, streamName);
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
            }
            // Download and then play. Live streams and non-remote items are skipped. A fresh
            // request code keeps the play PendingIntent distinct from earlier ones. A bound cache
            // service is called directly; otherwise the service is started with a DOWNLOAD intent
            // that carries the URI, AUTOPLAY true and the play PendingIntent.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent pendingPlay = buildPlayPendingIntent(this, playlist,
                                itemId, item.title, requestCode);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent startCacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                                startCacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                                startCacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(startCacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1608317087_063f2adfab");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            // Plain download with the same live-stream and remote checks. It calls the bound
            // service or starts it with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        }
                        else {
                            Intent startCacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                            startCacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                            startService(startCacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancel needs a bound cache service; there is no start-intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Stream and play both go through playTrack, which resumes from any saved cache
            // progress.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1608317087_063f2adfab");
                break;
            }
            // Pause acts only when this row is the current track of the service's playlist; the
            // service is set active before the PAUSE intent is sent.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isActiveTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);

                    if (isActiveTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewind seeks the active track to 0 and clears its saved progress; for any other row
            // it only clears the saved progress. Since playTrack sends the saved progress as
            // SEEK_TO, the next play of that row starts from the beginning. The list is redrawn
            // only when something changed.
            case 18: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isActiveTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getUri(itemId);
                            audioCacheService.setProgress(url, 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        String url = playlist.getUri(itemId);
                        audioCacheService.setProgress(url, 0);
                        updated = true;
                    }
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or starts the service with a
            // DELETE intent for the item URI.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent startCacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", item.uri);
                            startService(startCacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, reads the auto-play
     * extra on a fresh launch, and then gets the playlist in one of three ways: from the manager,
     * built from resources, or left to a manager load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast_1608317087_063f2adfab_activity_title);

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Specify the linear layout
        llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        // The accent color is read once; AppUtils.getAppName later uses it when the share text
        // falls back to the app name.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean infoWasShowing = false;
        if (savedInstanceState != null) {
            infoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = infoWasShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was interrupted, which counts as the info dialog
            // showing for the max-age choice below.
            if (pendingItem != null) {
                infoWasShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only when there is no saved state, so recreating the
        // activity does not play the track again.
        if (intent != null && savedInstanceState == null) {
            int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackIndex;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When no load is in progress: an expandable playlist is requested from the manager, while
        // a fixed playlist is built at once from the resource arrays with repeat OFF and the
        // current shuffle order, then shown.
        if (!Podcast_1608317087_063f2adfab_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1608317087_063f2adfab_track_types,
                    R.array.Podcast_1608317087_063f2adfab_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 86400000 ms, one day, unless the info dialog was showing or a
                // fetch was interrupted, in which case 0 is passed.
                long maxAge = !trackInfoShowing && !infoWasShowing ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast_1608317087_063f2adfab/podcast_playlist_142";
                expander = expander.addTracks(this,
                        R.array.Podcast_1608317087_063f2adfab_track_files,
                        R.array.Podcast_1608317087_063f2adfab_track_titles,
                        R.array.Podcast_1608317087_063f2adfab_track_descriptions,
                        R.array.Podcast_1608317087_063f2adfab_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // A load is already running, so none is started; the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast delivers the result, and the spinner is restarted if the
            // manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1608317087_063f2adfab_track_types,
                        R.array.Podcast_1608317087_063f2adfab_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast_1608317087_063f2adfab_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialogs are created once per id and reused by showDialog until removeDialog; onPrepareDialog
     * runs before each showing. The info dialog clears trackInfoShowing on OK or cancel, and the
     * progress dialog's cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID_STREAM: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            case TRACK_INFO_DIALOG_ID_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does something only while a fetch is held; it interrupts the
                        // task and drops both the task and the pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_DIALOG_ID_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Preference order: the playlist's own mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the saved first visible row from the activity-private preferences, default 0, and
     * scrolls the list there.
     */
    private void restoreListScroll() {
        int index = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            index = settings.getInt(PREF_LIST_INDEX, 0);
            if (llm != null) {
                llm.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0. When there is a
     * playlist, its playback state name and current index are saved too. commit writes
     * synchronously.
     */
    private void saveListScroll() {
        if (llm != null) {
            int index = llm.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the displayed playlist is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        // Only the playlists are compared, so this is also true while the service is paused or
        // stopped on this playlist.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return the name of the analytics event
     */
    private static String getEventName() {
        // Lower-cases the type name and appends a suffix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // having none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled with interruption. On recreation onSaveInstanceState has already
     * stored pendingItem, so clearing it here does not affect what onCreate restores.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // Opens the episode screen for the service's current index when the service is on this
            // playlist; otherwise a toast says there is no current track, and the item counts as
            // handled either way.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isActiveTrack && index != -1) {
                        // Launch the Podcast_1608317087_063f2adfab_Episode subactivity.
                        intent = new Intent(this, Podcast_1608317087_063f2adfab_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1608317087_063f2adfab_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expand so refreshAdapter can return to
                // it when the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1608317087_063f2adfab");
                handled = true;
                break;
            }
            case R.id.share: {
                String streamName = "";
                // While the service is active, the share text is its now-playing text (unless it
                // equals the no_track string) followed by the current item URI. Otherwise the
                // current playlist item is described, and an empty text falls back to the app
                // name.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        streamName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (streamName.length() > 0) {
                            streamName += " ";
                        }
                        streamName += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    streamName = describeTrack(currentItem);
                }
                if (streamName.length() == 0) {
                    streamName = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, streamName);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The shuffle items set the mode on the playlist but leave handled false, so the item
            // also goes to the superclass.
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            }
            // The repeat items persist the mode with a null message, so no toast is shown, unlike
            // the repeat indicator.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved every time the screen leaves the
        // foreground.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title and then the artist, album, year, stream and
     * description sections, each with its heading, divider and text shown only for a non-empty
     * value and set to GONE otherwise. For the progress dialog, starts the fetch suited to the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID_STREAM: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG_ID_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with a Downloader unless the URI equals
                    // lastBadHtml, in which case an empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        boolean newHtml = isNewHtml(item.uri);
                        if (newHtml) {
                            pendingItem = item;
                            Downloader.DownloadListener streamListener = new Podcast_1608317087_063f2adfabTrackInfoDownloadListener(this, item);
                            Downloader streamTask = new Downloader(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            DownloadResult result = DownloadResult.empty();
                            showTrackInfo(item, result);
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener fetchListener = new Podcast_1608317087_063f2adfabTrackInfoLoadedCallback(this, item);
                        // Asset items are opened from the APK's assets and read by an
                        // AssetInfoTask; other items are fetched by URI with a RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fetchListener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, e.g. folder "audio" and
                                // URI "ep1.mp3" give "audio/ep1.mp3".
                                assetPath = folder == null || "".equals(folder)
                                        ? assetPath
                                        : folder + "/" + assetPath;

                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException ioe) {
                                // If the asset cannot be opened, the progress dialog is closed and
                                // the info dialog opens with an empty result.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(TRACK_INFO_DIALOG_ID_PROGRESS);
                                            DownloadResult result = DownloadResult.empty();
                                            showTrackInfo(item, result);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(fetchListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing pending, for example after a cancel, the progress dialog is
                    // removed through a posted runnable rather than from inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(TRACK_INFO_DIALOG_ID_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service is on this playlist and
        // the playlist has a current index; supportInvalidateOptionsMenu calls bring this check up
        // to date.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean doEnable = false;
            if (playlist != null && audioService != null) {
                boolean isActiveTrack
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                doEnable = isActiveTrack && index != -1;
            }
            item.setVisible(doEnable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isNewHtml(String html) {
        // True for any non-null URI other than the last one recorded as bad.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon; when shareActionShown is false it
        // is removed.
        if (shareActionShown) {
            MenuItem streamingItem = menu.findItem(R.id.share);
            if (streamingItem != null) {
                streamingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (streamingItem != null) {
                    streamingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    streamingItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-backed playlists, and a spin requested before
        // the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater to the superclass's three-argument overload for the rest of the menu
        // setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Request codes 1 to 3 were the sound types passed to requestPermissions, so a grant sets the
     * pending track as ringtone, notification or alarm sound. The pending values are reset after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For a manager-backed playlist, the manager's saved status decides what happens on return:
     * EXPANDED expands again, while SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1608317087_063f2adfab_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    /**
     * The keys written here must match those read in onCreate; a pending fetch is saved only when
     * present, and the dialog scroll offset is read only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind only: the player service is created by the binding, and playTrack starts it
        // separately when a track is played.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio player service if not already bound.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;   // A guard against binding twice
            Intent service = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null,
                    this, AudioService.class);
            service.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the local audio cache service if not already bound.
        if (!cacheBound && !cacheStarting) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            cacheStarting = true;   // A guard against binding twice
            Intent cache = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cache);
            bindService(cache, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked(
                        "Podcast_1608317087_063f2adfab_cache.dat");
            }
        }
        // Setup & register the service broadcast listening receivers.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed playlist is written to its file unless the manager is already saving.
        if (playlistExpandable && !Podcast_1608317087_063f2adfab_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource(null);
        }
        // The cache save is requested while the service reference is still held, before it is
        // nulled below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner also clears refreshSpinning, so the next onCreateOptionsMenu does
        // not restart it.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // A color of -1 is ignored and the previous toolbar color kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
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
     * Sets the playlist index, then looks the item up through the adapter, so nothing is played
     * before an adapter exists or when the service is unbound. The PLAY intent carries the index
     * and, when the cache service is bound and has a progress of 0 or more for the item, a SEEK_TO
     * with that progress; a negative progress adds no seek.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Dropping the view forces setTrackTitle to look it up again.
            trackTitleView = null;

            // Binding with the same PLAY intent covers a service that was not bound yet, and
            // serviceStarting stops onStart from binding again.
            if (!serviceBound) {
                serviceStarting = true;   // A guard against binding twice
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the pending sound type and track. If storage is already granted, the sound is set at
     * once and the pending values cleared. Otherwise a rationale dialog or a direct request is
     * shown, with the sound type as the request code so onRequestPermissionsResult can map it
     * back.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingItemIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field at click time,
                                        // which still holds the sound type recorded above.
                                        ActivityCompat.requestPermissions(Podcast_1608317087_063f2adfab.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click callback serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }

    /**
     * Records the pending sound type and track, then offers to open the system write-settings
     * screen for this package; the answer comes back to onActivityResult under request code 50.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingItemIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev5592.app130677"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Shows a toast and does nothing else when external storage is not mounted, there is no
     * playlist, the index is invalid, the item is a live stream, or a ringtone is
     * requested on a device without a phone radio. Otherwise SetRingtoneService does the work.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves the item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // ringtone type, and reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager type constants to their display names for the error
        // toasts.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load this screen's playlist JSON file, passing the maximum age in
     * milliseconds; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter leads to an
     * expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.action.LOAD", null,
                this, Podcast_1608317087_063f2adfab_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1608317087_063f2adfab_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes a seed playlist with this screen's name, source, shuffle order, repeat OFF and
     * detail activity as the manager's current playlist. It then sends the resource array ids and
     * file name with SAVE_AFTER_EXPANDING so the manager fills in the tracks and saves them. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1608317087_063f2adfab_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast_1608317087_063f2adfab/podcast_playlist_142";
        expander.source = Playlist.PlaylistSource.MANUAL;

        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab_Episode";   // Subactivity to use for details
        Playlist pl = expander.build();
        Podcast_1608317087_063f2adfab_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1608317087_063f2adfab_track_files);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1608317087_063f2adfab_track_titles);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1608317087_063f2adfab_track_descriptions);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1608317087_063f2adfab_track_types);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1608317087_063f2adfab_playlist.json");
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager saves whatever its current playlist is, so this screen's playlist is published
     * before the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.action.SAVE", null,
                this, Podcast_1608317087_063f2adfab_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.FILENAME",
                "Podcast_1608317087_063f2adfab_playlist.json");
        Podcast_1608317087_063f2adfab_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as its listeners and the cache service
     * as its status source, which may still be null; later calls swap in the new playlist. The
     * list is then scrolled back to the saved row.
     */
    private void refreshAdapter() {
        RecyclerView lv = recyclerView;
        if (lv == null) return;

        if (lv.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1608317087_063f2adfab);
            lv.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter) lv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // This auto-play test differs from the one in the player connection: here the track
            // plays only when the service is preparing, or paused on another playlist. A stopped
            // service therefore does not trigger play from this path, but autoPlayTrack is still
            // reset to -1.
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayTrack);   // Play this track now
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * If the menu item does not exist yet, refreshSpinning stays true so onCreateOptionsMenu can
     * start the spin later.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Runs on the CacheStatusTask worker thread. The service is read into a local once, and the
     * result is false when the service is unbound or the name is empty.
     */
    private boolean isFileExisting(String pathname) {
        AudioCacheService service = audioCacheService;
        return service != null && pathname != null && pathname.length() > 0
                && new File(service.getFilePath(pathname)).exists();
    }

    /**
     * The mode goes to the service, the playlist and a named shared-preferences file, separate
     * from the activity-private preferences used for scroll position. A non-empty message is shown
     * in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev5592.app130677.SoundBoardActivity",MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_OUR_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * statusText is kept so the text survives recreation through the saved-state bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current
     * track position when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist pl) {
        // Both callers assign pl to the playlist field first, so the match test compares the
        // service's playlist with the new one. If the service holds an unrelated playlist, it is
        // left alone. If it holds the same tracks, the old current index is carried over, or, when
        // that index does not point at the service's current item, the item is found in pl by
        // identity and then by URI. For example, a service on item X at index 4 of the old list
        // sets pl's index to X's new position.
        if (audioService != null && pl != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(pl)) {
                        // The audio player is tracking something else.
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Use the index of the track the audio service is on.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = pl.indexOf(item);
                            if (index == -1) {
                                index = pl.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist so row states stay
                // correct after the swap.
                pl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 2;
        }
    }

     /**
      * Reconciles the cache service's records with files on disk and with the player, off the UI
      * thread, and asks the adapter to redraw when anything changed. It reads the activity's
      * playlist and audioService fields from the worker thread.
      */
     final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            int size = 0;
            // The cache service is read into a local once, so the pass keeps working even if
            // onStop nulls the field midway.
            final AudioCacheService audioCacheService = Podcast_1608317087_063f2adfab.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadPermitted = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isActiveTrack
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    size = playlist.size();
                    // Each loop checks isCancelled, so cancel(true) from onStop ends the pass
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        // With the service on another playlist, currentTrack is the empty item, so
                        // no row is treated as the current track.
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (audioCacheService.isTracked(url)) {
                            // If item is pinned, but the cache file
                            // no longer exists, then indicate that the
                            // item has been unpinned.
                            CacheItem info = audioCacheService.getItem(url);
                            // A pinned item whose file is missing, or whose storage is
                            // unavailable, is unpinned.
                            if (info.pinned) {
                                boolean fileExists = storageAvailable && isFileExisting(info.fileName);
                                if (!fileExists) {
                                    audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = storageAvailable && isFileExisting(info.fileName);
                                if (fileExists) {
                                    audioCacheService.setPinned(url, true);
                                }
                                else {
                                    // Reset this item so that we can retry the download
                                    audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = info.state;
                            // A queued remote item that is not a live stream has its download
                            // started again when downloads are permitted.
                            if (downloadPermitted && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isActiveTrack || !isCurrentTrack)) {
                                // Somehow this track is marked as playing, but it isn't
                                audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused; other service states leave the cache state as it
                        // is.
                        if (isActiveTrack && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState state
                                        = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                audioCacheService.setState(url, state);
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                audioCacheService.setState(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (audioCacheService.isTracked(url)) {
                            // If item is pinned, but the cache file
                            // no longer exists, then indicate that the
                            // item has been unpinned.
                            CacheItem info = audioCacheService.getItem(url);
                            if (info.pinned) {
                                boolean fileExists = storageAvailable && isFileExisting(info.fileName);
                                if (!fileExists) {
                                    audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = storageAvailable && isFileExisting(info.fileName);
                                if (fileExists) {
                                    audioCacheService.setPinned(url, true);
                                } else {
                                    // Reset this item so that we can retry the download
                                    audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The redraw is skipped when the pass was cancelled or nothing changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Used to refresh the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playPlaylist = false;
                // playPlaylist is computed against the old playlist before it is replaced: true
                // when the service has no playlist or is on the same one.
                if (audioService != null) {
                    playPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle order is read before the playlist field is replaced, so it comes
                // from the old playlist or the service.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist pl = Podcast_1608317087_063f2adfab_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back to its file; the expanded branch skips
                    // this because the expand request asked the manager to save after expanding.
                    savePlaylistToFile();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the playlist is built by expanding the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playPlaylist = false;
                if (audioService != null) {
                    playPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist pl = Podcast_1608317087_063f2adfab_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.Podcast_1608317087_063f2adfab.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev5592.app130677.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only ERROR_EXPANDING stops the spinner; other statuses leave the screen as
                    // it is.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the audio cache service broadcasts.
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
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && playlist != null) {
                    playlist.indexOfUri(sourceUrl);
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the URI belongs to this playlist.
                String sourceUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(sourceUrl);
                    if (index != -1) {
                        // Notify the user that the file has been deleted.
                        Toast.makeText(Podcast_1608317087_063f2adfab.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the shared cache file and this screen's own file trigger a new
                // reconciliation pass and a redraw.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1608317087_063f2adfab_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast_1608317087_063f2adfab.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context
                                      context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // The playlist being played by the service is not this one,
                // so there is nothing to update here.
                return;
            }

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0, which moves the bar to the start and shows
                // the elapsed time for 0 ms.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(pos));
                    }
                }
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors replace the track title and are stored in statusText, so they reappear
                // after recreation.
                String errorText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
