/*
 * Shows one episode of a shared podcast playlist and drives its playback, download and caching
 * through two bound services. onStart resolves the playlist and track, binds the audio and cache
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds the
 * services and unregisters the receivers. The services connect asynchronously, so playlist,
 * trackIndex, audioService and audioCacheService are checked for null throughout, and each
 * connection callback re-syncs the seek bar, status line and menus when it arrives. Broadcast
 * handlers act only when the URI or item they carry matches the episode on screen. User actions
 * reach the services as direct calls or as start intents.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Screen for a single episode, which is the playlist item at trackIndex; most refreshes read it
 * through getCurrentFile or playlist.getItem(trackIndex).
 */
public class Podcast34537_Episode extends MivorioActivity {

    /**
     * Set when bindService is called for the audio service and never cleared by the connection
     * callback, so onStart does not bind a second time; only onStop resets it, together with
     * audioServiceBound.
     */
    private boolean audioBindPending;
    private boolean audioServiceBound;
    /**
     * Taken from the binder's serviceReference; null until the connection arrives and again after
     * onStop or a disconnect, so every use is guarded by a null check or by a helper that makes
     * one.
     */
    private AudioService audioService;
    /**
     * Reconciles this screen's playlist with the one held by the audio service once the binding
     * completes, then refreshes the seek bar, options menu and blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // If the reference yields null, the callback returns before audioServiceBound is set
            // and before any UI is touched.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;

            audioServiceBound = true;

            // The seek bar needs audioService, so it is filled only now; setupSeekBar itself
            // decides whether this episode is the service's active track.
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist, with
                // the player type 2 used by every request this activity makes.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both denote the same playlist, the service's instance replaces the
                    // local one, so current index and playback state are read from a single object
                    // afterwards.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // Only take over the service when it is not busy with another playlist
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can evaluate the
                // go-to-current-track item now that audioService is set.
                supportInvalidateOptionsMenu();

                // When the service is paused on exactly the shown episode, the elapsed time starts
                // blinking; the item comparison guards against a matching index whose item differs
                // from the service's current item.
                if (audioService != null && (playlist.getCurrentIndex() == trackIndex)) {
                    AudioService.PlaybackState state = audioService.state;
                    if (state == AudioService.PlaybackState.Paused) {
                        AudioItem serviceTrack = playlist.getCurrentItem();
                        if (serviceTrack != null) {
                            AudioItem trackToCheck = audioService.getCurrentItem();
                            if (serviceTrack.isSameAs(trackToCheck)) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's non-empty
                // playlist only when its player type is 2 and its recorded activity class name
                // equals this class's name or its owner name occurs anywhere inside that name;
                // loadTrack then shows the service's current item.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Adopt the service's playlist when it belongs to this activity
                    String activityId = Podcast34537_Episode.this.getClass().getName();
                    if (activityId.equals(servicePlaylist.activityClassName) || activityId.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the reference are cleared; audioBindPending stays set, so
            // onStop still calls unbindService for this connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Same pending/bound pair as for the audio service: pending is set at bindService, bound when
     * the callback runs, and onStop unbinds if either is true and resets both.
     */
    private boolean cacheBindPending;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Once the cache service connects, it selects the cache files, shows the episode's cache
     * status and saved position, and recomputes the download menu entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // These two calls are repeated in onStart when the service is already bound, so
                // the file selection happens on every start, not only on the first bind.
                audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
                audioCacheService.loadCacheFileIfNotMarked(AUDIO_CACHE_PER_PAGE_FILENAME);

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        refreshStatus(track.uri);

                        // Saved progress is skipped when the audio service is already on this
                        // track of the same playlist, because setupSeekBar shows the live position
                        // then; if the audio service has not connected yet, the cached position is
                        // always shown.
                        boolean skipProgress = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex)
                                skipProgress = true;
                        }
                        if (!skipProgress)
                            restoreProgress(track.uri);
                    }

                    // Download, cancel and delete visibility all depend on the cache service, so
                    // they can only be right once it is bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // As with the audio connection, cacheBindPending is left set here so onStop still
            // unbinds.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Cache file names passed to the cache service; the LOADED branch of AudioCacheServiceReceiver
     * reacts only to these two names.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_PER_PAGE_FILENAME = "Podcast34537_cache.dat";

    /**
     * Actions that AudioServiceReceiver compares against; the filter built in onStart must list an
     * action for its broadcasts to arrive at all.
     */
    private static final String BROADCAST_ACTION_STATE_CHANGED = "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED";
    private static final String BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ACTION_POSITION_CHANGED = "com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ACTION_TRACK_CHANGED = "com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev5592.app130677.broadcast.ERROR";
    private AudioServiceReceiver audioReceiver;

    /**
     * File downloader broadcasts; every handled branch acts only when the carried URI equals the
     * shown episode's URI.
     */
    private static final String FILEDOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS";
    private static final String FILEDOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILEDOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED";
    private static final String FILEDOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR";
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Cache service broadcasts; apart from LOADED, which is matched by cache file name, each
     * branch filters by the episode's URI in EXTRA_FROM_URI or EXTRA_FILE.
     */
    private static final String AUDIOCACHE_BROADCAST_LOADED = "com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED";
    private static final String AUDIOCACHE_BROADCAST_DOWNLOADING = "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING";
    private static final String AUDIOCACHE_BROADCAST_DOWNLOADED = "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED";
    private static final String AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String AUDIOCACHE_BROADCAST_DELETED = "com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED";
    private static final String AUDIOCACHE_BROADCAST_CANCELLED = "com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED";
    private static final String AUDIOCACHE_BROADCAST_ERROR = "com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR";
    private static final String AUDIOCACHE_BROADCAST_STATUS_CHANGE = "com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE";
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Intent actions for AudioService: START is only used to bind in onStart, PLAY carries track
     * index, player type and start offset, PAUSE and STOP carry no extras.
     */
    private static final String AUDIO_ACTION_START = "com.mivorio.dev5592.app130677.audio.action.START";
    private static final String AUDIO_ACTION_PLAY = "com.mivorio.dev5592.app130677.audio.action.PLAY";
    private static final String AUDIO_ACTION_PAUSE = "com.mivorio.dev5592.app130677.audio.action.PAUSE";
    private static final String AUDIO_ACTION_STOP = "com.mivorio.dev5592.app130677.audio.action.STOP";

    /**
     * Plain key read from the launching intent for the episode index; the other extras use the
     * package-qualified names shared with the services.
     */
    private static final String INTENT_EXTRA_TRACK_INDEX = "TRACK_INDEX";
    private static final String EXTRA_TRACKINDEX = "com.mivorio.dev5592.app130677.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev5592.app130677.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev5592.app130677.extra.SEEK_TO";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev5592.app130677.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.mivorio.dev5592.app130677.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev5592.app130677.extra.SEEK_POSITION";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev5592.app130677.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev5592.app130677.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev5592.app130677.extra.STATE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev5592.app130677.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS = "com.mivorio.dev5592.app130677.extra.STATUS";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev5592.app130677.extra.TOTAL_BYTES";

    /**
     * Commands sent with startService when audioCacheService is not bound, carrying the URI in
     * EXTRA_FROM_URI instead of a direct method call.
     */
    private static final String AUDIOCACHE_START_SERVICE_CMD = "com.mivorio.dev5592.app130677.AudioCache.action.START";
    private static final String AUDIOCACHE_DOWNLOAD_CMD = "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD";
    private static final String AUDIOCACHE_DELETE_CMD = "com.mivorio.dev5592.app130677.AudioCache.action.DELETE";

    /**
     * Context menu ids run from 11 to 19 (CXT_DELETE is 11 + 8); onContextItemSelected switches on
     * exactly these values and hands any other id to the base class.
     */
    private static final int FIRST_VALID_CONTEXT_MENU_ID = 11;
    private static final int CXT_PLAY_AND_DOWNLOAD = FIRST_VALID_CONTEXT_MENU_ID;
    private static final int CXT_DOWNLOAD_ONLY = FIRST_VALID_CONTEXT_MENU_ID + 1;
    private static final int CXT_CANCEL_DOWNLOAD = FIRST_VALID_CONTEXT_MENU_ID + 2;
    private static final int CXT_PLAY_STREAM = FIRST_VALID_CONTEXT_MENU_ID + 3;
    private static final int CXT_PLAY = FIRST_VALID_CONTEXT_MENU_ID + 4;
    private static final int CXT_PAUSE = FIRST_VALID_CONTEXT_MENU_ID + 5;
    private static final int CXT_STOP = FIRST_VALID_CONTEXT_MENU_ID + 6;
    private static final int CXT_REWIND = FIRST_VALID_CONTEXT_MENU_ID + 7;
    private static final int CXT_DELETE = FIRST_VALID_CONTEXT_MENU_ID + 8;

    /**
     * Static and not reassigned in this class; when false, no download entries appear in either
     * menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by all instances; isParentReachable queries it with this activity and the key
     * "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private Playlist playlist;

    /**
     * Mode used by the play button and CXT_PLAY; onStart reloads it from PodcastPreferences each
     * time, while CXT_PLAY_STREAM always passes STREAM regardless of it.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Index of the shown episode, -1 until loadTrack accepts an index; it is saved under the key
     * "Track" and compared with the service's currentTrackIndex to decide whether the live player
     * belongs to this screen.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it.
     */
    private boolean showSharing = true;

    /**
     * Captured in onCreateOptionsMenu and toggled by updateMenuItems and updateGotoItem; null
     * until the menu exists, which those methods check before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views looked up lazily on first use; onStop clears statusView and seekBar so they are found
     * again after a restart.
     */
    private TextView statusView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private ProgressBar downloadProgress;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created during construction, so it posts to the main thread; used for the delayed status
     * restore after a deletion.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Assigned in the instance initializer at the end of the class, so it exists before onCreate
     * runs.
     */
    private BlinkTimer blinkTask;
    /**
     * Next visibility for the blinking time; timeBlinker reads it and then inverts it on each run.
     */
    private boolean timeBlinkOn;

    /**
     * One listener of each kind, shared by the buttons and the buttons container; updateControls
     * switches which one the container uses.
     */
    private Podcast34537_Episode.PlayClickListener playListener = new PlayClickListener();
    private Podcast34537_Episode.PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Analytics label taken from the episode screen's title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast34537_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * -1 until onCreate resolves it through AppUtils; loadTrack uses it to name the page in its
     * analytics category.
     */
    int pageId = -1;

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the static helper with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fills the seek bar from the live player when this episode is the service's current track, or
     * from the cache service's saved position otherwise, then attaches the drag listener and sets
     * play or pause. Does nothing while audioService is null; it runs on connection, in onStart,
     * from startAndBind and on each Playing state.
     */
    private void setupSeekBar() {
        // Looked up every time because onStop clears the field.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Active means the service holds the same playlist and its current index equals
            // trackIndex; only then do the service's duration and position describe this episode.
            boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

            boolean trackActive = playlistActive && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && trackActive) {
                // Max and progress are player milliseconds; for a 90 s episode max is 90000, and a
                // position of 30000 draws the thumb one third along.
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    String s = TimeFormatter.formatMillis(currentPosition);
                    setCurrentTime(s);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String totalTime = duration > 0
                        ? TimeFormatter.formatMillis(duration) : "0:00";
                setTotalTime(totalTime);

                // One post starts the updater loop, which reposts itself every 1000 ms only while
                // the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // For an episode that is not active, the position is the cache service's saved
                // progress for the URI in milliseconds; without cache service or track the bar is
                // zeroed and the time text is left as it was.
                AudioItem track = (playlist != null)
                        ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && track != null) {
                    int progress = audioCacheService.getProgress(track.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Installed on each call, replacing the previous listener, so repeated setup never
            // stacks listeners.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; setProgress calls from the updater and from broadcasts
                    // also reach this callback with fromUser false and are ignored, which keeps
                    // them from seeking the player again.
                    if (fromUser && audioService != null) {
                        boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

                        boolean trackActive = playlistActive && audioService.currentTrackIndex == trackIndex;

                        // The player is sought only for the active track; for any other episode
                        // the drag just sets the shown time and saved progress, and playTrack
                        // later sends this position as the start offset via getSeekPosition.
                        if (trackActive) {
                            audioService.seekTo(progress);

                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this very track of this
            // playlist.
            boolean isPlaying = audioService.isPlaying() && trackActive;
            updateControls(isPlaying);
        }
    }

    /**
     * Runs on the seek bar's handler; while the service plays it redraws the active track and
     * reposts itself after 1000 ms. In the paused state it redraws once and stops reposting, and
     * for a non-active track it draws nothing but keeps looping while anything plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

                boolean trackActive = playlistActive && audioService.currentTrackIndex == trackIndex;

                if (trackActive) {

                    int currentPosition = audioService.getPosition();

                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        String s = TimeFormatter.formatMillis(currentPosition);
                        setCurrentTime(s);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Window color stored by onToolbarSwatchReady and used as background for the controls and the
     * header.
     */
    private int toolbarColor;
    /**
     * Color applied to the control icons and texts; applyToolbarColor replaces it, except when a
     * white foreground finds no toolbar theme.
     */
    private int toolbarTint = 0xDFFFFFFF;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A white window color counts as no swatch: backgrounds stay as they are, but
     * applyToolbarColor still runs with the given tint.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarTint) {
        if (windowColor != Color.WHITE) {
            toolbarColor = windowColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        // The parameter shadows the field of the same name; passing white makes applyToolbarColor
        // look up the theme's toolbar color instead.
        applyToolbarColor(toolbarTint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the controls, wires buttons and context menus, resolves pageId, restores the saved
     * index and loads the ad; the playlist itself is fetched in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager that onStart and onStop use to register and unregister the three
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34537_activity_title);

        // The controls layout is put in place of the stub. An inflated id of View.NO_ID lets
        // the inflated view keep the id from its own layout.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.episode_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
            // A null inflation result hides the stub so it takes no space.
            if (inflated == null)
                musicControlStub.setVisibility(View.GONE);
        }

        // Buttons are looked up after the stub is inflated; each one found is registered for the
        // context menu, so a long press opens the episode actions.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved once per instance; stays -1 until then.
        if (pageId == -1)
            pageId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast34537");

        // The restored index is the one onStart passes to loadTrack once it has the shared
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int track = intent.getIntExtra(INTENT_EXTRA_TRACK_INDEX, -1);
                playlist = Podcast34537_PlaylistManager.getSharedPlaylist();
                loadTrack(track);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White makes applyToolbarColor use the theme's toolbar color until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Loads the banner into the same ad layout again when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Prefers the cache service's state for the file and falls back only when that state is NONE
     * or the service is unbound; for example, playing an episode whose state is DOWNLOADED shows
     * DOWNLOADED rather than the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState fallbackStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(file);
        }
        if (status != CacheItem.CacheState.NONE)
            return status;
        else
            return fallbackStatus;
    }

    /**
     * Tints the play and pause icons and five text fields. A foreground of Color.WHITE means use
     * the theme: the toolbar_theme attribute is resolved and its color extracted; if the attribute
     * resolves to 0, toolbarTint keeps its previous value and white is never applied.
     */
    private void applyToolbarColor(int foreground) {

        if (foreground == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foreground = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                toolbarTint = foreground;
            }
        } else {
            toolbarTint = foreground;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and alpha while replacing its color with the tint.
        if (playIcon != null)
            playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView timeField = (TextView) findViewById(R.id.time_current);
        if (timeField != null)
            timeField.setTextColor(toolbarTint);

        TextView statusField = (TextView) findViewById(R.id.status_text);
        if (statusField != null)
            statusField.setTextColor(toolbarTint);

        TextView totalField = (TextView) findViewById(R.id.time_total);
        if (totalField != null)
            totalField.setTextColor(toolbarTint);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(toolbarTint);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(toolbarTint);
    }

    /**
     * Adds an entry only when the id is absent, so no entry is ever listed twice even if the base
     * class or an earlier branch already added it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
    }

    /**
     * Maps a cache state to the status line: STOPPED and READY show an empty line, every other
     * state shows its own description text.
     */
    private void setStatusState(CacheItem.CacheState state) {
        CharSequence statusText;
        if (statusView == null)
            statusView = (TextView) this.findViewById(R.id.status_text);

        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText = "";
            } else {
                statusText = state.getDescription(this);
            }
            statusView.setText(statusText);
        }
    }

    /**
     * Starts the service with the command, then binds if not yet bound; when already bound, the
     * start command alone reaches the service and the seek bar is refreshed at once. Starting
     * before binding keeps the service running after onStop unbinds it.
     */
    private void startAndBind(Intent intent) {
        this.startService(intent);

        // The pending flag is set here too, so onStart will not issue another bind before this one
        // connects.
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Picks how to play the shown episode: local files and assets play directly; remote tracks
     * that are not live streams play the downloaded copy if present, else stream when playerType
     * is STREAM, else start a download. Every play request carries trackIndex, player type 2 and
     * the seek bar position as the start offset.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hands this playlist to the bound service before the play command, so the index in
            // the command refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (track.isLocalFile() || track.isAsset()) {
                    Intent intent = new Intent(AUDIO_ACTION_PLAY, null, getApplicationContext(), AudioService.class);
                    intent.putExtra(EXTRA_TRACKINDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);

                    // Start offset is the seek bar's position in milliseconds, e.g. 120000 resumes
                    // two minutes in; 0 when no seek bar is found.
                    int seekPosition = this.getSeekPosition();

                    intent.putExtra(EXTRA_SEEK_TO, seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(track.uri, seekPosition);

                    setStatusState(CacheItem.CacheState.PLAYING);

                    startAndBind(intent);
                } else if (!track.isLiveStream() && track.isRemote()) {
                    // Remote tracks need the cache service to learn whether a local copy exists,
                    // so the request ends with a toast until it is bound.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A downloaded remote episode is played from the cache even when STREAM is
                    // requested; the return skips the stream and download branches.
                    boolean fileExists = audioCacheService.isDownloaded(track.uri);
                    if (fileExists) {
                        Intent intent = new Intent(AUDIO_ACTION_PLAY, null, getApplicationContext(), AudioService.class);
                        intent.putExtra(EXTRA_TRACKINDEX, trackIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 2);

                        int seekPosition = this.getSeekPosition();

                        intent.putExtra(EXTRA_SEEK_TO, seekPosition);
                        audioCacheService.setProgress(track.uri, seekPosition);


                        CacheItem.CacheState state = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                ? CacheItem.CacheState.STREAMING
                                : CacheItem.CacheState.PLAYING;
                        setStatusState(state);

                        startAndBind(intent);
                        return;
                    }

                    // Streaming also records the start offset as saved progress before the play
                    // command is sent.
                    if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent(AUDIO_ACTION_PLAY, null, getApplicationContext(), AudioService.class);
                        intent.putExtra(EXTRA_TRACKINDEX, trackIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 2);

                        int seekPosition = this.getSeekPosition();

                        intent.putExtra(EXTRA_SEEK_TO, seekPosition);
                        audioCacheService.setProgress(track.uri, seekPosition);

                        // The status shows PLAYING only when the service is already playing this
                        // URI from a local file; otherwise STREAMING.
                        CacheItem.CacheState state = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheState.PLAYING
                                : CacheItem.CacheState.STREAMING;
                        setStatusState(state);

                        startAndBind(intent);
                    } else {
                        // Non-stream mode downloads instead of playing: allowed only in a
                        // downloadable cache state, for a non-empty URI and with external storage
                        // available; failures and missing storage are reported by toasts.
                        if (isDownloadable(track.uri)) {
                            String fromUri = track.uri;

                            if (fromUri != null && fromUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Stores the current seek position as the track's progress
                                    // before the download starts; the download-only actions
                                    // elsewhere call download with false instead of true.
                                    audioCacheService.setProgress(track.uri, getSeekPosition());
                                    boolean ok = audioCacheService.download(fromUri, true);
                                    if (!ok) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the buttons container's click at the opposite
     * action, so tapping the area pauses while playing and plays otherwise.
     */
    private void updateControls(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            // The container listener is swapped rather than reassigned per button, since each
            // button keeps its own fixed listener from onCreate.
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False without the cache service; otherwise true for any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR or STREAMING allow a new download.
     */
    private boolean isDownloadable(String track) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(track);

        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Makes the given index the shown episode and refreshes every view from it: title, artist,
     * position label, date, description, cache status, duration, saved progress, menus and play
     * controls. An index for which getItem returns null leaves everything unchanged, including
     * trackIndex.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            AudioItem trackInfo = playlist.getItem(track);
            if (trackInfo != null) {
                trackIndex = track;

                String songName = trackInfo.title;
                String artist = trackInfo.artist;
                // Parsed dates are shown relative to now with minute resolution and abbreviated
                // units; a date string the parser cannot read is shown as its raw text.
                String timeAgo = "";
                if (trackInfo.date != null && trackInfo.date.length() > 0) {
                    Date date = DateParser.parse(trackInfo.date);
                    Date now = new Date();
                    if (date != null) {
                        timeAgo = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Raw fallback for an unparsable date; an empty date leaves timeAgo empty
                        // and hides the date view.
                        timeAgo = trackInfo.date;
                    }
                }

                String description = trackInfo.description;
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(songName);

                // Heading, divider line and text for the artist are shown or hidden together, so
                // an episode without an artist leaves no empty heading.
                if (artist != null && artist.length() > 0) {
                    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    View artistLine = findViewById(R.id.artist_line);
                    TextView artistText = (TextView) findViewById(R.id.artist_text);
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    View artistLine = findViewById(R.id.artist_line);
                    TextView artistText = (TextView) findViewById(R.id.artist_text);
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Position label is 1-based: index 0 in a 12-item playlist gives the arguments
                    // 1 and 12.
                    String trackDescription = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackDescription);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (timeAgo != null && timeAgo.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(timeAgo);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description falls back to the no_description string; an empty
                    // one is shown as empty.
                    if (description == null) {
                        description = this.getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                this.refreshStatus(trackInfo.uri);
                // The download progress bar stays only while a download of this URI is running.
                if (getCacheStatus(trackInfo.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Item duration is in seconds while the bar uses player milliseconds: 1800 s gives
                // a max of 1800000. A duration of 0 or less keeps the previous total time and max.
                if (trackInfo.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(trackInfo.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(trackInfo.duration * 1000);
                    }
                }
                // Reset comes first so an episode without saved progress does not show the
                // previous episode's position; restoreProgress overrides it only for progress
                // above 0.
                resetProgress();
                this.restoreProgress(trackInfo.uri);

                updateGotoItem();
                updateMenuItems();
                // Aligns play controls, blink and status with the service's real state for this
                // episode, after the cached values were drawn.
                syncPlaybackState();

                this.getActivityTitleForAnalytics();
                // Category names the page resolved from pageId inside Podcast (…), and the label
                // is the episode title.
                Analytics.trackEvent("Podcast ("
                        + AppUtils.getActivityName(this, pageId) +
                        ")", "Show Track", songName);
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts: state changes act only for this exact episode,
     * position updates are matched by URI, track changes are followed while the service plays this
     * playlist, and errors set the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_ACTION_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioItem broadcastItem = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                // All five checks must hold: player type 2, a loaded playlist, an item in the
                // broadcast, the playlist's current index equal to trackIndex and that item equal
                // to the broadcast one. Any mismatch means another episode is the subject, so the
                // else branch shows this screen as idle.
                if (playerType == 2 && playlist != null && broadcastItem != null && playlist.getCurrentIndex() == trackIndex && broadcastItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the extra to be an exact constant name; a missing or unknown
                    // name throws instead of returning a default.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updateControls(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState cacheState;

                    if (state == AudioService.PlaybackState.Playing) {
                        Podcast34537_Episode.this.setupSeekBar();
                        stopBlink();
                        cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused makes the elapsed time blink; every other handled state stops it.
                        startBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote() && (audioCacheService == null || (!audioCacheService.isDownloaded(track.uri)))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }

                    setStatusState(cacheState);

                    // For Playing, the go-to-current-track item is re-evaluated after the status
                    // line is updated.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                        return;
                    }

                } else {
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                    return;
                }
            } else if (BROADCAST_ACTION_POSITION_CHANGED.equals(action)) {
                // Matched by URI rather than index, and the position is also stored as the
                // episode's saved progress, so it survives a restart of this screen.
                String file = intent.getStringExtra(EXTRA_FILE);
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            } else if (BROADCAST_ACTION_TRACK_CHANGED.equals(action)) {
                // Follows the service to its new track only while it plays this playlist and the
                // index differs from the one shown.
                int sentTrackIndex = intent.getIntExtra(EXTRA_TRACKINDEX, -1);
                if (sentTrackIndex != trackIndex && isPlaylistActive())
                    loadTrack(sentTrackIndex);
            } else if (BROADCAST_ACTION_ERROR.equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reflects the file downloader's progress, cancellation and errors for the shown episode's
     * URI; broadcasts about other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fromUri;

            if (FILEDOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String statusString;
                    // With a known total, byte counts are turned into progress bar units via
                    // TimeFormatter and shown as text plus a bar; with a total of 0 only the byte
                    // count text is shown.
                    if (total > 0) {
                        statusString = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(statusString);
                        int iProgress = TimeFormatter.toProgressUnits(progress);
                        int iTotal = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) Podcast34537_Episode.this.findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(iTotal);
                            downloadProgress.setProgress(iProgress);
                            // Visible only while progress is below total: 40 of 100 units show the
                            // bar, 100 of 100 hide it.
                            downloadProgress.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Unknown total: only the bytes received so far are shown, and the
                        // progress bar is left as it is.
                        statusString = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(statusString);
                    }

                    updateMenuItems();
                }
            } else if (FILEDOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if (FILEDOWNLOADER_BROADCAST_ERROR.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is shown in the error template;
                    // otherwise the generic ERROR description is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts about cache loading, downloads, deletions, errors
     * and state changes, refreshing status line and menus for the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fromUri;

            // Menus depend on cache contents, so they are recomputed when either cache file this
            // screen uses finishes loading; other file names are ignored.
            if (AUDIOCACHE_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null
                        && (filename.equals(AUDIO_CACHE_FILENAME)
                        || filename.equals(AUDIO_CACHE_PER_PAGE_FILENAME)))
                    updateMenuItems();
            } else if (AUDIOCACHE_BROADCAST_DOWNLOADING.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if (AUDIOCACHE_BROADCAST_DOWNLOADED.equals(action) || AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE.equals(action)) {
                // Both a finished download and an already cached file leave the episode in the
                // DOWNLOADED state with the progress bar hidden.
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();

                    updateMenuItems();

                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    if (fromUri != null) {
                        if (audioCacheService != null && playlist != null) {
                            // With the audio service on this episode, its current position is saved
                            // together with the DOWNLOADED state; -1 marks no service or another
                            // episode, and then only the state is written.
                            int serviceOffsetMillis = (audioService != null && isTrackPlaying()) ? audioService.getPosition() : -1;
                            if (serviceOffsetMillis != -1)
                                audioCacheService.setProgressAndState(fromUri, serviceOffsetMillis, CacheItem.CacheState.DOWNLOADED);
                            else
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if (AUDIOCACHE_BROADCAST_DELETED.equals(action)) {
                // Shows the deleted text for 4500 ms, then restores a status from the live player
                // (PLAYING or PAUSED) or from the cache state, and recomputes the menus. The toast
                // appears at once.
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    if (uiHandler != null) {
                        // The runnable reads the service fields when it runs, so it uses whatever
                        // is bound 4.5 seconds later and skips the status if neither service is
                        // bound.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast34537_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if (AUDIOCACHE_BROADCAST_CANCELLED.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);

                    updateMenuItems();
                }
            } else if (AUDIOCACHE_BROADCAST_ERROR.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if (AUDIOCACHE_BROADCAST_STATUS_CHANGE.equals(action)) {
                // A status change for the shown URI is applied directly; the status must be a
                // CacheState constant name, since valueOf throws for any other text.
                String file = intent.getStringExtra(EXTRA_FILE);

                if (file != null && file.length() > 0
                        && file.equals(getCurrentFile())) {

                    String stateString = intent.getStringExtra(EXTRA_STATUS);
                    if (stateString != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                        setStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Raw-text counterpart of setStatusState, with the same lazy lookup of the status view.
     */
    private void setStatusText(String text) {
        if (statusView == null)
            statusView = (TextView) this.findViewById(R.id.status_text);

        if (statusView != null) {
            statusView.setText(text);
        }

    }

    /**
     * A null or empty name never matches, so when no track is loaded and getCurrentFile yields an
     * empty string, nothing matches.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0)
                && filename.equals(getCurrentFile());
    }

    /**
     * True when the bound service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Compares the playlist's own current index, not the service's; updateGotoItem uses it to hide
     * the go-to item when the shown episode is already current.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist with its current index at trackIndex, whatever its
     * playback state; callers test isPlaying or isPaused separately when that matters.
     */
    private boolean isTrackPlaying() {
        boolean playlistActive = isPlaylistActive();

        int serviceTrackIndex = audioService != null ? audioService.currentTrackIndex : -1;
        boolean trackActive = playlistActive && ((serviceTrackIndex == trackIndex));
        return trackActive;
    }

    /**
     * Counts only DOWNLOADING; QUEUED is covered by isQueuedOrDownloading.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(file);

        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Used for the cancel entries of the context menu and onPrepareOptionsMenu, where a queued
     * download can also be cancelled.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(file);

        return state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE stands in whenever the cache service is unbound, so callers treat an unbound service
     * like an unknown file.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getState(file);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Pauses only when the service is on this playlist and this track; the PAUSED cache state is
     * written before the PAUSE command, so it is set before the service's state broadcast arrives.
     */
    private void pausePlayback() {
        // Don't do anything if other audio is playing
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            // Only pause if current track is playing
            if (audioService.currentTrackIndex == trackIndex) {

                if (audioCacheService != null)
                    audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);

                Intent intent = new Intent(AUDIO_ACTION_PAUSE, null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Plays with the preferred mode and logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playerMode);
            Podcast34537_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast34537");
        }
    }

    /**
     * Pause goes through pausePlayback, which ignores the tap unless the service is on this exact
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * URI of the shown track, the key for every cache-service call and every broadcast match; an
     * empty string with no playlist or when getItem returns null.
     */
    private String getCurrentFile() {
        String fileString = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                fileString = track.uri;
        }
        return fileString;
    }

    /**
     * Seek bar position in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves trackIndex under "Track"; onCreate reads it back so onStart can show the same episode.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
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
     * Stops blinking before destruction; stopBlink has an effect only when the time view has been
     * looked up.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Order matters: the playlist and track are loaded first so the asynchronous connection
     * callbacks find them, then the play mode is read, both services are bound, the receivers are
     * registered and the seek bar is set up, which does nothing until audioService connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is kept across stop and start since onStop does not clear it; only the
        // first start, or a start without one, asks the playlist manager.
        if (playlist == null)
            playlist = Podcast34537_PlaylistManager.getSharedPlaylist();

        if (playlist != null) {
            // A known index is redisplayed; otherwise the launch intent's TRACK_INDEX is used, and
            // -1 leaves the episode views unfilled.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra(INTENT_EXTRA_TRACK_INDEX, -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Re-read on every start, so a preference change made in PodcastPreferences applies when
        // the user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The pending flag blocks a second bindService between this call and onServiceConnected.
        // It is cleared by onStop.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            // The START intent is bound without startService here; the audio service is started
            // only when startAndBind sends a play command.
            Intent audioServiceIntent = new Intent(AUDIO_ACTION_START, null, getApplicationContext(),
                    AudioService.class);
            audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 2);

            bindService(audioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after this screen
        // unbinds; when already bound, the cache files are selected again instead.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheServiceIntent = new Intent(AUDIOCACHE_START_SERVICE_CMD, null, getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheServiceIntent);
            // BIND_IMPORTANT raises the bound service's priority to match this client's
            // importance.
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadCacheFileIfNotMarked(AUDIO_CACHE_PER_PAGE_FILENAME);
        }

        // Each receiver is created and registered once per start with the local manager, so only
        // broadcasts sent in this process through LocalBroadcastManager arrive; onStop unregisters
        // and nulls them for the next start.
        if (audioReceiver == null) {
            IntentFilter brFilter = new IntentFilter(BROADCAST_ACTION_STATE_CHANGED);
            brFilter.addAction(BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
            brFilter.addAction(BROADCAST_ACTION_POSITION_CHANGED);
            brFilter.addAction(BROADCAST_ACTION_TRACK_CHANGED);
            brFilter.addAction(BROADCAST_ACTION_ERROR);
            brFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, brFilter);
        }

        if (downloaderReceiver == null) {
            IntentFilter brFilter = new IntentFilter(FILEDOWNLOADER_BROADCAST_DOWNLOADED);
            brFilter.addAction(FILEDOWNLOADER_BROADCAST_PROGRESS);
            brFilter.addAction(FILEDOWNLOADER_BROADCAST_CANCELLED);
            brFilter.addAction(FILEDOWNLOADER_BROADCAST_ERROR);
            brFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, brFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter brFilter = new IntentFilter(AUDIOCACHE_BROADCAST_DOWNLOADED);
            brFilter.addAction(AUDIOCACHE_BROADCAST_STATUS_CHANGE);
            brFilter.addAction(AUDIOCACHE_BROADCAST_LOADED);
            brFilter.addAction(AUDIOCACHE_BROADCAST_DOWNLOADING);
            brFilter.addAction(AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE);
            brFilter.addAction(AUDIOCACHE_BROADCAST_DELETED);
            brFilter.addAction(AUDIOCACHE_BROADCAST_CANCELLED);
            brFilter.addAction(AUDIOCACHE_BROADCAST_ERROR);
            brFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, brFilter);
        }

        // Redraws the bar from cache or player state; without a connected audio service this call
        // returns at once and the connection callback repeats it.
        setupSeekBar();
    }

    /**
     * Releases everything onStart acquired, in the reverse roles: cache saved, services unbound,
     * receivers unregistered and cached views forgotten.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving happens before the service reference is cleared below, so the still-bound
        // instance is passed along.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds also when only pending, because bindService was already called; both flags are
        // reset so the next onStart binds again.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the next lookups after a restart use the current views.
        statusView = null;
        seekBar = null;
    }

    /**
     * When the activity receives a new launch intent, it replaces the stored one, the shared
     * playlist is taken anew if present, and the requested episode is shown; -1 keeps the current
     * episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist newPlaylist = (Podcast34537_PlaylistManager.getSharedPlaylist());
            if (newPlaylist != null)
                playlist = newPlaylist;
            int track = intent.getIntExtra(INTENT_EXTRA_TRACK_INDEX, -1);
            if (track != -1)
                loadTrack(track);
        }
    }

    /**
     * Builds the long-press menu from cache and playback state: download entries for remote tracks
     * without a local copy, stream, play, pause and stop according to state, rewind when the bar
     * is past 0 and delete when a local copy exists. Without cache service or playlist only the
     * header title is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null)
            return;

        if (playlist == null)
            return;

        AudioItem track = playlist.getItem(trackIndex);

        // Downloadable means remote and not yet downloaded; such tracks get the download-oriented
        // entries, all others the plain play entries.
        boolean downloadableTrack = track != null && track.isRemote() && (!audioCacheService.isDownloaded(getCurrentFile()));

        if (downloadableTrack) {
            if (downloadEnabled) {
                if (isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, CXT_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CXT_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }
            }
            // Cancel is offered for both queued and running downloads.
            if (isQueuedOrDownloading(getCurrentFile()))
                addMenuItem(menu, CXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            boolean playableTrack = false;

            if (audioCacheService != null) {
                String fileName = getCurrentFile();
                CacheItem.CacheState cacheState = audioCacheService.getState(fileName);

                // Streaming, downloading, downloaded, playing or paused states hide the stream
                // entry; NONE or CANCELLED, for instance, offer it.
                boolean isActiveStatus = (cacheState == CacheItem.CacheState.STREAMING)
                        || (cacheState == CacheItem.CacheState.DOWNLOADING)
                        || (cacheState == CacheItem.CacheState.DOWNLOADED) || (cacheState == CacheItem.CacheState.PLAYING)
                        || (cacheState == CacheItem.CacheState.PAUSED);

                if (!isActiveStatus)
                    playableTrack = true;
            }

            if (playableTrack)
                addMenuItem(menu, CXT_PLAY_STREAM, R.string.audio_context_menu_stream);

            // isTrackPlaying is true only when audioService is set, so the audioService calls
            // after it are reached only with a bound service.
            if (isTrackPlaying()) {
                if (audioService.isPlaying())
                    addMenuItem(menu, CXT_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isTrackPlaying()) {
                if (audioService.isPlaying() || audioService.isPaused())
                    addMenuItem(menu, CXT_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isTrackPlaying is false, the condition holds and Play is always
            // offered; the audioService call in the condition is never reached.
            if (audioService == null) {
                if (!(isTrackPlaying() && audioService.isPlaying()))
                    addMenuItem(menu, CXT_PLAY, R.string.audio_context_menu_play);
            } else {
                if (!(isTrackPlaying() && audioService.isPlaying()))
                    addMenuItem(menu, CXT_PLAY, R.string.audio_context_menu_play);

                if (isTrackPlaying()) {
                    if (audioService.isPlaying())
                        addMenuItem(menu, CXT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isTrackPlaying()) {
                    if (audioService.isPlaying() || audioService.isPaused())
                        addMenuItem(menu, CXT_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only when the bar sits past 0.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, CXT_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete depends only on a local copy existing, whichever branch above ran.
        if (audioCacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, CXT_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Each id acts through the bound cache or audio service when available and falls back to a
     * start intent carrying the URI for the cache actions; every handled id returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent downloadIntent;
        Intent delIntent;
        switch (item.getItemId()) {
            // Starts a download that carries a play intent for this playlist and track, so
            // playback can be launched with it later.
            case CXT_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;

                        // PendingIntents that differ only in extras are matched as the same one,
                        // so a new request code from RequestCodes.next() is used for each play
                        // intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast34537.createPlayPendingIntent(this, playlist, trackIndex, trackTitle, requestCode);

                        // The bound service gets the URI and the play intent directly; the
                        // fallback sends the same URI with autoplay true and the play intent as
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            downloadIntent = new Intent(AUDIOCACHE_DOWNLOAD_CMD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);

                            startService(downloadIntent);
                        }
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast34537");
                    }
                }
                return true;
            // Download without playback: the bound service is called with false, otherwise the
            // cache service is started with autoplay false.
            case CXT_DOWNLOAD_ONLY:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                    return true;
                }

                downloadIntent = new Intent(AUDIOCACHE_DOWNLOAD_CMD, null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);

                startService(downloadIntent);
                return true;
            // Cancelling needs the bound cache service; with none, the selection is consumed
            // without action.
            case CXT_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            // Deletion goes to the bound cache service, or to a started one through the DELETE
            // command with the URI.
            case CXT_DELETE:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    delIntent = new Intent(AUDIOCACHE_DELETE_CMD, null, getApplicationContext(), AudioCacheService.class);
                    delIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    startService(delIntent);
                }
                return true;
            case CXT_REWIND:
                // Rewinds the service's current item and clears the saved progress of the
                // playlist's current item; the bar is zeroed only when the shown episode is that
                // item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CXT_PLAY:
                this.playTrack(playerMode);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34537");
                return true;
            case CXT_PLAY_STREAM:
                this.playTrack(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast34537");
                return true;
            case CXT_PAUSE:
                // Pause is sent only for this exact track, matching the condition under which the
                // entry was offered.
                if (isTrackPlaying())
                    pausePlayback();
                return true;
            case CXT_STOP:
                // Stop is sent whenever the service holds this playlist, whichever of its tracks
                // is current.
                if (isPlaylistActive()) {
                    delIntent = new Intent(AUDIO_ACTION_STOP, null, getApplicationContext(),
                            AudioService.class);
                    startService(delIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Captures the item references that updateMenuItems and updateGotoItem toggle later; the share
     * item is pinned to the action bar with a share icon, or removed when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showSharing) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev5592.app130677.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Runs on each supportInvalidateOptionsMenu. Go-to appears when the service holds this
     * playlist and its current index is set and differs from the shown one, e.g. current 3 while
     * showing 5; download, cancel and delete follow the cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean visible;
            if (playlist == null || audioService == null) {
                visible = false;
            } else {
                boolean playlistActive = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int currentTrackIndex = playlist.getCurrentIndex();
                visible = playlistActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
            }
            gotoTrackItem.setVisible(visible);
        }

        // Cancel here counts queued and running downloads, while updateMenuItems counts only
        // running ones.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean downloadableTrack = track != null && track.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null)
                downloadItem.setVisible(downloadableTrack && isDownloadable(fileName));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadableTrack && isQueuedOrDownloading(fileName));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the menu only when one of
     * them flipped, so frequent progress broadcasts do not rebuild it each time. Without the cache
     * service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean visibilityChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean downloadableTrack = track != null && track.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null) {
                boolean newVis = downloadableTrack && isDownloadable(fileName);
                boolean oldVis = downloadItem.isVisible();
                if (oldVis != newVis) {
                    downloadItem.setVisible(newVis);
                    visibilityChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Only DOWNLOADING shows cancel here; a queued download gets it back on the next
                // onPrepareOptionsMenu.
                boolean newVis = downloadableTrack && isDownloading(fileName);
                boolean oldVis = cancelDownloadItem.isVisible();
                if (oldVis != newVis) {
                    cancelDownloadItem.setVisible(newVis);
                    visibilityChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean newVis = audioCacheService.isDownloaded(getCurrentFile());
                boolean oldVis = deleteItem.isVisible();
                if (oldVis != newVis) {
                    deleteItem.setVisible(newVis);
                    visibilityChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    visibilityChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    visibilityChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    visibilityChanged = true;
                }
            }
        }
        // One rebuild covers any number of changed items.
        if (visibilityChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the go-to item when the service holds this playlist and its current item is not the
     * shown one, rebuilding the menu only on a change.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean oldVis = gotoTrackItem.isVisible();
            boolean newVis = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (oldVis != newVis) {
                gotoTrackItem.setVisible(newVis);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Handles rewind, stop, go-to-current, download, cancel, delete, preferences and share; other
     * items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent(AUDIO_ACTION_STOP, null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            // Episode options
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 means nothing is current, and a toast
                // tells that, or tells that no playlist exists.
                int trackToScrollTo = -1;
                if (playlist != null) {
                    trackToScrollTo = playlist.getCurrentIndex();
                    if (trackToScrollTo != -1) {
                        loadTrack(trackToScrollTo);

                        return true;
                    }
                }

                int messageResId = playlist != null ? R.string.no_current_track : R.string.error_no_playlist;
                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent(AUDIOCACHE_DOWNLOAD_CMD, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    intent.putExtra(EXTRA_AUTOPLAY, false);

                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent(AUDIOCACHE_DELETE_CMD, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    startService(intent);
                }
                return true;

            // Generic additional options menu items
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Share text is the title, an optional parenthesis of artist, album and formatted date
            // joined by commas, then a space and the URI; e.g. title Ep, artist Ann, no album and
            // a parsable date give Ep (Ann, date) uri. Without a playlist the activity title is
            // used.
            case R.id.share:
                String playTitle = this.getTitle().toString();
                if (playlist != null) {
                    playTitle = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        playTitle = currentItem.title;
                        String currentArtist = currentItem.artist;
                        String currentAlbum = currentItem.album;
                        String currentDate = currentItem.date;

                        boolean hasArtist = (currentArtist != null && currentArtist.length() > 0);
                        boolean hasAlbum = (currentAlbum != null && currentAlbum.length() > 0);
                        boolean hasDate = (currentDate != null && currentDate.length() > 0);
                        // The parenthesis starts with the first field present, so commas appear
                        // only between fields; a date the parser cannot read is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            playTitle += " (";
                            if (hasArtist) {
                                playTitle += currentArtist;
                                if (hasAlbum) {
                                    playTitle += ", " + currentAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(currentDate);
                                    if (date != null) {
                                        playTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                playTitle += currentAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(currentDate);
                                    if (date != null) {
                                        playTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(currentDate);
                                if (date != null) {
                                    playTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            playTitle += ")";
                        }
                        playTitle += " ";
                        playTitle += currentItem.uri;
                    }
                }
                Intent playbackSharingIntent = new Intent(Intent.ACTION_SEND);
                playbackSharingIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to template and sent as plain text
                // to any app that accepts ACTION_SEND.
                playbackSharingIntent.putExtra(Intent.EXTRA_TEXT, getString(com.mivorio.dev5592.app130677.R.string.listening_to, playTitle));
                startActivity(playbackSharingIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves the status line untouched while the cache service is unbound.
     */
    private void refreshStatus(String file) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getState(file));
        }
    }

    /**
     * Hides the download bar, looking it up first if it has not been found yet.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) Podcast34537_Episode.this.findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Lazy lookup shared by callers that then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        return this.seekBar;
    }

    /**
     * Progress of 0 or less leaves the bar unchanged, so callers reset it first when a stale
     * position must not remain.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Sets the elapsed time text, looking up the view on first use.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total time text, looking up the view on first use.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Pulls the service's current state and mirrors it onto controls, blink and status line, the
     * same way the state broadcast does; Stopped additionally restores the saved position. Another
     * track or playlist in the service stops blinking and leaves the status as it is.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean ourTrack = isTrackPlaying();
            updateControls(audioService.isPlaying() && ourTrack);
            // When the service is not on this episode, the play button is shown and the status
            // line keeps the cache state drawn by loadTrack.
            if (!ourTrack) {
                stopBlink();
                return;
            }
            CacheItem.CacheState cacheState;
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped zeroes the bar and then restores the cache's saved position, so a
                // stopped episode still shows where it was left.
                resetProgress();
                restoreProgress(getCurrentFile());
                stopBlink();
                cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && (audioCacheService == null || (!audioCacheService.isDownloaded(track.uri)))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                return;
            }

            setStatusState(cacheState);
        }
    }

    /**
     * Zeroes the bar and the elapsed time; restoreProgress can fill them again afterwards.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Starts the blink timer; stopBlink later puts the time back to visible.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Visibility is forced back on because the blinker may have left the time INVISIBLE; nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the elapsed time between VISIBLE and INVISIBLE: with timeBlinkOn true it
     * shows and the flag turns false, so the next run hides it.
     */
    private final Runnable timeBlinker = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    };

    {
        // Instance initializers run during construction, so the blink timer exists before onCreate
        // and every later startBlink or stopBlink call.
        blinkTask = new BlinkTimer(timeBlinker);
    }
}
