/*
 * Shows a single podcast episode from a playlist and lets the user play, pause, stream, download,
 * cancel or delete it. onStart binds to AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes all of it, so the service references and receivers
 * exist only between those two calls and every path checks them for null. loadTrack fills the
 * screen for one playlist index and then pulls the current playback state from the service. After
 * that, the receivers keep the status text, seek bar, play/pause buttons and menu items in step,
 * reacting only to events whose URI or track matches the shown episode. The shared state is the
 * playlist, which may be the service's own instance, and trackIndex, which most helpers read to
 * find the current file.
 */
package com.mivorio.dev5592.app130677;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev5592.app130677.AudioService.PlaybackState;
import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast30069_Episode extends MivorioActivity
{
	/**
	 * Static, so one checker serves every instance of this screen; it is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	//----------------------------------------------
	// Configuration settings.

	private static boolean sAllowDownload = true;

	//----------------------------------------------
	// Private attributes.

	private LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver is non-null only while it is registered. onStart creates it when it is null
	 * and onStop unregisters it and clears it, so a second onStart cannot register it twice.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Set by audioConnection when the bind completes and cleared on disconnect and in onStop. Any
	 * method may find it null.
	 */
	private AudioService audioService;
	/**
	 * True from the moment bindService is called until onStop. Together with audioConnected it
	 * stops onStart and startAndBindService from binding a second time and tells onStop that an
	 * unbind is owed.
	 */
	private boolean audioBinding;
	/**
	 * True only after onServiceConnected has received a usable service reference.
	 */
	private boolean audioConnected;
	/**
	 * Background colour taken from the toolbar swatch and applied to the music bar and the episode
	 * header.
	 */
	private int toolbarColor;

	/**
	 * Cache service reference, null until audioCacheConnection fires and again after onStop.
	 * Download, status and saved-position logic all falls back to defaults or to service intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set by the cache connection callback even when the reference it gets is null, and cleared on
	 * disconnect and in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Raised in onStart when the bind is requested and only lowered in onStop, so a bind that
	 * never completes is still unbound there.
	 */
	private boolean cacheBindPending;
	
	/**
	 * The playlist being browsed. onServiceConnected replaces it with the service's own instance
	 * when both hold the same playlist, so getCurrentIndex and playbackState then reflect the live
	 * player.
	 */
	private Playlist playlist;
    /**
     * Stays -1 until onCreate looks up this screen's index. It is used only to name the analytics
     * category in loadTrack.
     */
    int categoryId = -1;
    /**
     * Index of the shown episode in playlist, or -1 before loadTrack has accepted one. It is saved
     * under "Track" and read by getCurrentFile and by every "is this our track" check.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
     * the item is removed from the menu.
     */
    private boolean shareEnabled = true;
	/**
	 * Flag flipped on each blink tick, so the time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible;

	/**
	 * Captured in onCreateOptionsMenu. These stay null until the menu exists, which is why every
	 * updater tests them before toggling visibility.
	 */
	private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views found lazily on first use. onStop clears seekBar and statusView so they are looked up
     * again after the layout is back in use.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;

    /**
     * The play and pause images swap visibility, while buttonsView is the container whose click
     * listener is swapped to match.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Mode used by the play button and context item 15. onStart overwrites it from the podcast
     * preferences, and the context stream item ignores it.
     */
    private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created during activity construction, so its delayed runnables run on the main thread; the
	 * DELETED handler uses it to restore the status text later.
	 */
	private final Handler handler = new Handler();
	
    /**
     * ARGB tint for the control icons and labels. applyColor replaces it with either the caller's
     * colour or the toolbar theme colour.
     */
    private int activeColor = 0xDfFFFFFF;

    //----------------------------------------------
    // Various class definitions.

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int msgPlayerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem intentCurrent = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // Any mismatch means the player is busy with something other than this episode, so
                // the controls fall back to idle. Example: the screen shows track 3 while the
                // service plays track 1, so getCurrentIndex() is 1, which differs from 3, and the
                // seek bar resets and the play button shows.
                if (msgPlayerType != 2
                        || playlist == null
                        || intentCurrent == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !intentCurrent.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }
                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws for any other string, including null.
                PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                if (playbackState == PlaybackState.Playing) {
                    setupSeekBar();
                    stopBlink();
                    // While playing, a cache state such as DOWNLOADING or STREAMING takes priority
                    // in the status line; PLAYING is shown only when the cache has no entry for
                    // the file.
                    showCacheStatus(getCacheState(getCurrentFile(), CacheState.PLAYING));
                }
                else if (playbackState == PlaybackState.Paused) {
                    // A paused track blinks its elapsed time instead of showing a static label.
                    startBlink();
                    showCacheStatus(CacheState.PAUSED);
                }
                else if (playbackState == PlaybackState.Stopped) {
                    resetProgress();
                    stopBlink();
                    showCacheStatus(getCacheState(getCurrentFile(), CacheState.STOPPED));
                }
                else if (playbackState == PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // "Buffering" is shown only for a remote item that is not yet in the
                        // cache; a cached file plays from disk without that message.
                        if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                            setStatusText(getString(R.string.buffering));
                    }
                }
                playbackState = AudioService.PlaybackState.valueOf(state);
                // The goto-current item is refreshed only once the service reports Playing for the
                // shown track.
                if (playbackState == PlaybackState.Playing) {
                    updateGotoItem();
                }
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions are matched by URI, so ticks for another episode neither move this
                // seek bar nor overwrite the saved position of the shown one.
                if (isCurrentFile(url)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        // Saving every reported position to the cache lets restoreProgress and
                        // setupSeekBar resume from here after the screen is left.
                        audioCacheService.setProgress(url, position);
                    }
                }
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
            	// The local variable shadows the field. The screen follows the service to a new
            	// track only when the service plays this same playlist and the index differs from
            	// the one shown.
            	int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast30069_Episode.this.trackIndex && isPlaylistActive())
                    loadTrack(trackIndex);
                return;
            }
            if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // An error is shown only while bound, since the status derived from the service
                // would otherwise be unknown.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Apart from LOADED, each action carries a source URI
     * and is ignored unless it equals the shown episode's file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (filename == null) return;
                // Only the two cache files that this screen asks the service to load can change
                // which download menu items apply.
                if (filename.equals("audio_cache.dat") || filename.equals("Podcast30069_cache.dat")) {
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // Empty URIs are dropped first. getCurrentFile returns "" when no track is shown,
                // so without this check an empty URI would match.
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile()))
                    updateDownloadMenu();
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    // Done in this order, the progress bar hides, the menu swaps download for
                    // delete, and storeCacheState records DOWNLOADED, together with the live
                    // position when the service is on this track.
                    hideDownloadProgress();
                    updateDownloadMenu();
                    showCacheStatus(CacheState.DOWNLOADED);
                    storeCacheState(fromUrl, CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    // The "deleted" text stays for 4.5 seconds. The runnable then rebuilds the
                    // status from the player first and the cache second, and refreshes the menu,
                    // so it reflects whichever services are still bound when it runs.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    Toast.makeText(Podcast30069_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A message from the service is shown verbatim through the error format
                    // string; without one, the generic ERROR description is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    else showCacheStatus(CacheState.ERROR);
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other actions, STATUS_CHANGE carries its URI in the FILE extra. Its
                // STATUS extra must name a CacheState constant, or valueOf throws.
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    String statusDescription = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (statusDescription != null) {
                        CacheState status = CacheState.valueOf(statusDescription);
                        showCacheStatus(status);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Reacts to raw download progress, cancellation and failure for the shown file. DOWNLOADED is
     * part of its filter but has no branch here, so that action has no effect in this receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and a determinate bar. With an
                    // unknown total (0), only the bytes received so far are shown and the bar is
                    // left untouched.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion so that max and progress
                        // stay on one scale inside the ProgressBar's int range.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, so a finished
                            // transfer leaves no full bar behind.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() == 0) return;
                if (fromUrl.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    else showCacheStatus(CacheState.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Plays the shown episode in the preferred mode and records a play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast30069");
        }
    }

    /**
     * Pauses only when the service is on this track; pausePlayback ignores the tap otherwise.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single instances that updatePlayPauseButtons swaps on the buttons container depending on
     * whether the track is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Callbacks from being bound or unbound to AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be the app's ServiceBinder. If its reference yields null,
            // the method returns early and audioConnected stays false.
            final ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            if (audioService == null) return;
            audioConnected = true;
            setupSeekBar();

            // Reconciles the two playlists. The service's instance is adopted if it is the same
            // playlist. Ours is handed over if the service is empty or idle on another playlist. A
            // service that is preparing, playing or paused another playlist is left alone.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != PlaybackState.Preparing
                            && servicePlaylist.playbackState != PlaybackState.Playing
                            && servicePlaylist.playbackState != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                // Menu visibility depends on the service, so the menu is rebuilt now that it is
                // bound; a paused shown track also resumes its blinking time.
                supportInvalidateOptionsMenu();
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused) {
                	AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            }
            else {
            	// Without a local playlist, the screen adopts the service's one if its player type
            	// is 2 and it names this class as its activity, or an owner contained in this
            	// class name. It then shows the service's current track.
            	Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null
                        && serviceList.size() > 0
                        && audioService.getPlayerType() == 2)
                {
                	String context = Podcast30069_Episode.this.getClass().getName();
                	if (context.equals(serviceList.activityClassName)
                            || context.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioBinding is left as it is, so onStart will not bind again and onStop still
            // unbinds.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called once the cache service is bound. It first selects and loads the cache index
            // files, then shows the stored state of the shown episode.
            final ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Both cache files are named here and again in onStart, so the state lookups below
                // see this podcast's entries.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast30069_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // A saved position is restored only when the player is not on this track;
                        // otherwise setupSeekBar shows the live position.
                        boolean isPlaylistActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!isPlaylistActive)
                            restoreProgress(item.uri);
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cache-dependent path fall back, for example
            // canDownload returns false and getCacheState returns its default.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. stopBlink stops the
     * timer and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position and reposts itself every 1000 ms while it is playing. The
     * chain ends once playback pauses or stops, the service goes away, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused()))
            {
                // The bar moves only for this playlist and track. If the player is on another
                // track, the runnable keeps rescheduling but leaves this bar alone.
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isPlaylistActive) {
                    int position = audioService.getPosition();
                    // A position of 0 or below is shown as "0:00".
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * NONE means the cache knows nothing about the file, including when it is unbound, so the
     * caller's default is returned. For example, with no cache bound, getCacheState(file, PLAYING)
     * returns PLAYING.
     */
    private CacheState getCacheState(String filename, CacheState defVal) {
        CacheState state = audioCacheService != null ? audioCacheService.getState(filename) : CacheState.NONE;
        if (state != CacheState.NONE) return state;
        return defVal;
    }

    private void applyColor(int color) {
        // -1 means no colour was supplied, so the toolbar theme's colour is used. If that theme
        // attribute does not resolve, activeColor keeps its earlier value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else activeColor = color;
        
        // SRC_IN keeps each icon's shape and replaces its colour with activeColor.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void startAndBindService(Intent intent)
    {
        // The service is started as well as bound, so playback continues after this screen unbinds
        // in onStop.
        startService(intent);
        
        // When already connected, no new bind is needed; only the seek bar is re-read for the new
        // track.
        if (!audioConnected)
        {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else setupSeekBar();
    }

    /**
     * Add a menu item to a context menu.
     * @param menu  the parent context menu.
     * @param itemId  the item identifier.
     * @param titleId  the item title resource Id.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        // Skips ids already in the menu, so an item is never listed twice.
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }
    
    //----------------------------------------------
    // Private methods.
    
    private void showCacheStatus(CacheState status) {
        // STOPPED and READY clear the line; every other state shows its own description.
        if (statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY)
                statusView.setText("");
            else statusView.setText(status.getDescription(Podcast30069_Episode.this));
        }
    }

    /**
     * Stores the playback position (if known) together with the cache state of a file.
     */
    private void storeCacheState(String filename, CacheState state) {
        // Unless the audio service is on the shown track the position is unknown (-1), so only the
        // state is stored.
        if (filename == null || audioCacheService == null || playlist == null) return;
        // isPlayingCurrent also guarantees that audioService is non-null before getPosition is
        // called.
        int position = isPlayingCurrent() ? audioService.getPosition() : -1;
        if (position != -1)
            audioCacheService.setProgressAndState(filename, position, state);
        else audioCacheService.setState(filename, state);
    }

    /**
     * Plays the current track: local files directly, remote files from the cache,
     * by streaming or by downloading them first, depending on the mode.
     */
    private void playEpisode(PlayerType mode)
    {
        // An invalid or unset trackIndex leaves everything unchanged.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            // The playlist goes to the service before the PLAY intent, so the TRACK_INDEX in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Local files and assets need no cache, so they go straight to the player.
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            // Playback starts where the seek bar stands, which may be a position restored from the
            // cache or one the user dragged to, and the cache stores it.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekTo);
            showCacheStatus(CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        // Live streams and any other non-remote items get no further handling here.
        if (item.isLiveStream() || !item.isRemote()) return;

        // Remote items are always handled through the cache, so without it nothing is started.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached copy plays from disk. STREAMING is shown only when the player is already on
        // this file and reports that it is streaming.
        if (audioCacheService.isDownloaded(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheState.STREAMING : CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        // Stream mode plays the remote URI directly. PLAYING is shown only if the service is
        // already playing this file from a local copy.
        if (mode == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                    ? CacheState.PLAYING : CacheState.STREAMING);
            startAndBindService(intent);
            return;
        }

        // In other modes the episode is downloaded first, unless it is already queued,
        // downloading, downloaded or playing. The current seek position is saved so that playback
        // can start there later.
        if (canDownload(item.uri)) {
            String url = item.uri;
            if (url != null && url.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.download(url, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The views are looked up lazily in case onCreate ran before the controls were inflated.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // The whole controls container acts as one toggle, so a tap pauses while playing and plays
        // otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private boolean canDownload(String file)
    {
        // An unbound cache means no download can be offered.
        if (audioCacheService == null) return false;
        CacheState cacheState = audioCacheService.getState(file);
        // Any other state, for example NONE, CANCELLED or ERROR, allows a new download.
        return cacheState != CacheState.QUEUED
                && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING;
    }

    private void loadTrack(int index)
    {
        if (playlist == null) return;
        // An index with no item, for example one past the end, leaves the screen and trackIndex
        // unchanged.
        AudioItem track = playlist.getItem(index);
        if (track == null) return;

        // trackIndex is set before anything else, because getCurrentFile, isPlayingCurrent and the
        // menu updaters called below all read it.
        trackIndex = index;

        String title = track.title;
        String description = track.description;
        String pubDateFormatted = "";
        if (track.date != null && track.date.length() > 0) {
            // A parsed date is shown relative to now in abbreviated form, to the nearest minute. A
            // date that does not parse is shown as the raw feed text.
            Date pubDate = DateParser.parse(track.date);
            Date now = new Date();
            if (pubDate != null)
                pubDateFormatted = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else pubDateFormatted = track.date;
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        textView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown one-based. Index 0 in a five-item playlist passes 1 and 5 to
            // the x_of_y string.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null) textView.setVisibility(View.GONE);

        textView = (TextView)findViewById(R.id.date_text);
        if (pubDateFormatted != null && pubDateFormatted.length() > 0) {
            if (textView != null) {
                textView.setText(pubDateFormatted);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null)
            textView.setText(description != null ? description : getString(R.string.no_description));

        // The artist heading, divider and text are shown or hidden together, so no empty artist
        // block is left.
        TextView heading = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);
        String artist = track.artist;
        if (artist != null && artist.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
        
        // The stored cache state of the new track replaces any status left from the previous one.
        updateCacheStatus(track.uri);
        // A progress bar left over from another episode is hidden unless this one is itself
        // downloading.
        if (getCacheStatus(track.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();

        // Durations are in seconds and the seek bar works in milliseconds, so a 125 s episode gets
        // a max of 125000.
        if (track.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(track.duration));
            if (getSeekBar() != null)
                seekBar.setMax(track.duration * 1000);
        }
        // The bar is zeroed first because restoreProgress changes nothing when no positive
        // position is saved.
        resetProgress();
        restoreProgress(track.uri);

        updateGotoItem();
        updateDownloadMenu();
        // Queries the service directly, because no broadcast arrives for a track that was merely
        // opened.
        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", title);
    }

    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on; isPlayingCurrent
        // also requires the track to match.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) return false;
        CacheState cacheState = audioCacheService.getState(filename);
        return cacheState == CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's current index, which follows the player when playlist is the
        // service's instance, with the shown track.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String filename) {
        // Used for the cancel entries in the options and context menus; a queued file can be
        // cancelled as well as one in progress.
        if (audioCacheService == null) return false;
        CacheState cacheState = audioCacheService.getState(filename);
        return cacheState == CacheState.QUEUED
                || cacheState == CacheState.DOWNLOADING;
    }

    private boolean isPlayingCurrent() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentFile(String filename) {
        // Empty names never match, even though getCurrentFile returns "" when nothing is shown.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private CacheState getCacheStatus(String filename) {
        return audioCacheService != null ? audioCacheService.getState(filename) : CacheState.NONE;
    }

    private void pausePlayback() {
        // Pausing acts only on the shown track, and the cache records PAUSED before the PAUSE
        // intent is delivered.
        boolean isPlaylistActive = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (isPlaylistActive) {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        // The position in milliseconds, or 0 when the seek bar is missing.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    private void setStatusText(String text) {
        if (statusView == null)
            statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(text);
    }

    private String getCurrentFile() {
        if (playlist != null) {
            // An invalid index gives "", so callers can compare without null checks.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private void updateCacheStatus(String filename)
    {
        // With the cache unbound, the status line keeps whatever it showed.
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(filename);
            showCacheStatus(cacheState);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void restoreProgress(String filename)
    {
        if (audioCacheService != null) {
            // Only a positive saved position moves the bar; 0 or less leaves it where the caller
            // set it.
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private void updateGotoItem()
    {
        if (gotoCurrentItem == null) return;
        boolean visible = gotoCurrentItem.isVisible();
        // Offered only while the service plays this playlist on a track other than the one shown,
        // and the menu is invalidated only when visibility actually changes.
        boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
        if (visible != newVisible) {
            gotoCurrentItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void updateDownloadMenu()
    {
        boolean invalidate = false;
        // Without the cache or a playlist, no download action can work, so all three items are
        // hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
            	downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            	cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
            	deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        else {
            String filename = getCurrentFile();
        	AudioItem item = playlist.getItem(trackIndex);
            // "Downloadable" means a remote item that has no cached copy yet.
            boolean isCurrentDownloadable = item != null && item.isRemote()
                    && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isCurrentDownloadable && canDownload(filename);
                if (visible != newVisible) {
                	downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel follows the DOWNLOADING state only, while onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean newVisible = isCurrentDownloadable && isDownloading(filename);
                if (visible != newVisible) {
                	cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isDownloaded(getCurrentFile());
                if (visible != newVisible) {
                	deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        }
        // One invalidation at most, and only when something changed, which keeps frequent progress
        // broadcasts from rebuilding the menu on every tick.
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void syncWithService()
    {
        if (audioService != null) {
            // Any track that is not ours shows the play button and a steady time label, whatever
            // the service is doing.
            boolean ourTrack = isPlayingCurrent();
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlink();
                return;
            }
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                showCacheStatus(getCacheState(getCurrentFile(), CacheState.PLAYING));
            }
            else if (playbackState == PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheState.PAUSED);
            }
            else if (playbackState == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
            else if (playbackState == PlaybackState.Stopped) {
                // A stopped track is reset and then shows its saved position, so the next play
                // resumes there.
                resetProgress();
                restoreProgress(getCurrentFile());
                stopBlink();
                showCacheStatus(getCacheState(getCurrentFile(), CacheState.STOPPED));
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setupSeekBar()
    {
        // The view is always looked up again, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
        // Live values are used only when the player is prepared on this exact track: the service's
        // duration becomes the max, replacing the feed duration set by loadTrack.
        if (audioService.isPrepared() && isTrackActive) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        	int totalTime = audioService.getDuration();
        	setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

            // Starts the once-a-second position polling; progressUpdater reposts itself while
            // playback lasts.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // For any other track, the bar shows the position saved in the cache, or 0.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic updates from the updater and restore paths are ignored here; only
                // drags by the user act.
                if (!fromUser || audioService == null) return;
                
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                // A drag seeks the player only when it is on this track. Otherwise the new
                // position is just remembered, and playEpisode starts from it.
                if (isTrackActive) {
                	audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatMillis(progress));

                if (audioCacheService != null)
                    audioCacheService.setProgress(getCurrentFile(), progress);
            }
        });

        // Runs after the listener is attached, so the buttons reflect the state of the service
        // found here.
        updatePlayPauseButtons(audioService.isPlaying() && isTrackActive);
    }

    private void startBlink()
    {
        if (blinkTimer != null) blinkTimer.start();
    }

    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	//----------------------------------------------
    // Public functions overriding Activity.

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed category used for this screen's analytics events.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30069_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Activities listed in this array are treated as parents for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the music_controls stub inflated in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the backgrounds stay as themed. The text colour still goes
        // to applyColor, where -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicBar != null)
                musicBar.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyColor(textColor);
    }

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
	public boolean onContextItemSelected(final MenuItem item)
    {
        // These numbers match the ids that onCreateContextMenu adds.
        switch (item.getItemId()) {
            case 15: { // play
                // Plays in the mode chosen in the preferences, whereas item 14 always streams.
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30069");
                return true;
            }
            case 14: { // stream
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30069");
                return true;
            }
            case 16: { // pause
                if (isPlayingCurrent())
                    pausePlayback();
                return true;
            }
            case 17: { // stop
                // Stop is sent only when the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: { // rewind
                if (isPlaylistActive()) {
                	// Rewinds the service's track and clears the saved position of the playlist's
                	// current item, which is the playing one. The bar here is zeroed only when
                	// that track is the one shown.
                	audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
                }
                return true;
            }
            case 11: { // download and play
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                // Each download-and-play request gets a fresh request code, so its PendingIntent
                // is kept separate from earlier ones instead of being reused by the platform.
                int requestCode = RequestCodes.next();
                PendingIntent intent = Podcast30069.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                // With the cache bound it is called directly; otherwise the same request goes
                // through an intent that also starts the service.
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
                    startService(cacheIntent);
                }
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30069");
                return true;
            }
            case 12: { // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: { // cancel download
                // Cancelling needs the bound service; there is no intent fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            }
            case 19: { // delete
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                return true;
            }
        }
		
		return super.onContextItemSelected(item);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The items are kept so the update helpers can toggle them without waiting for the menu to
        // be rebuilt.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        
        // The superclass finishes the menu with the inflater and the extra flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            // Goto is shown when the service plays this playlist with a current track other than
            // the one shown.
            if (playlist != null && audioService != null) {
                boolean serviceOn = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(serviceOn && current != -1 && current != trackIndex);
            }
            else gotoCurrentItem.setVisible(false);
        }
        // Unlike updateDownloadMenu, this path also honours sAllowDownload.
        if (sAllowDownload && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCurrentDownloadable = item != null && item.isRemote()
                    && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null)
                downloadItem.setVisible(isCurrentDownloadable && canDownload(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isCurrentDownloadable && isQueuedOrDownloading(filename));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Set only by the share and preferences cases; every other case returns before
    	// startActivity.
    	Intent i;
        switch (item.getItemId()) {
        	case R.id.stop:
                // Same as context item 17: stop is sent only when the service holds this playlist.
                if (isPlaylistActive())
                    startService(new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            case R.id.rewind: {
                // Same as context item 18: the service's current track is rewound, and the bar is
                // zeroed only if that track is shown.
                if (isPlaylistActive()) {
                	audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
                }
                return true;
            }
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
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
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track: {
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which is reported with a toast.
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.share: {
                String shareText = "";
                // Falls back to the screen title when there is no playlist; with a playlist but no
                // valid item, the text becomes empty.
                String messageText = getTitle().toString();
                if (playlist != null) {
                    AudioItem sharedItem = playlist.getItem(trackIndex);
                    if (sharedItem != null) {
                        String itemTitle = sharedItem.title;
                        String author = sharedItem.artist;
                        String subtitle = sharedItem.album;
                        String pubDate = sharedItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // Author, subtitle and date are added in that order inside parentheses.
                        // For example, title "Ep", author "A" and subtitle "S" give "Ep (A, S)"
                        // followed by the URI. A date that does not parse is dropped, but the
                        // parentheses are still added.
                        if (hasAuthor || hasSubtitle || hasPubDate) {
                            itemTitle += " (";
                            if (hasAuthor) {
                                itemTitle += author;
                                if (hasSubtitle)
                                    itemTitle += ", " + subtitle;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasSubtitle) {
                                itemTitle += subtitle;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            itemTitle += ")";
                        }
                        shareText = itemTitle + " " + sharedItem.uri;
                    }
                    messageText = shareText;
                }

                i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                // The composed text is wrapped in the listening_to string and sent as plain text
                // to any app that accepts a share.
                i.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, messageText));
                break;
            }
            case R.id.preferences: {
                // Opens the podcast preferences, where the default play mode that onStart reads is
                // set.
                i = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is set even when the services are not bound, but the method then returns
        // before any item is added.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) return;
        
        AudioItem item = playlist.getItem(trackIndex);

        // For a remote item that is not yet cached, download, cancel and stream entries are
        // offered alongside pause and stop.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
            if (sAllowDownload && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            String filename = getCurrentFile();
            CacheState state;
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = audioCacheService != null
                    && (state = audioCacheService.getState(filename)) != CacheState.STREAMING
                    && state != CacheState.DOWNLOADING
                    && state != CacheState.DOWNLOADED
                    && state != CacheState.PLAYING
                    && state != CacheState.PAUSED;
            if (canStream)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            if (isPlayingCurrent() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        else if (audioService == null) {
            // isPlayingCurrent is false while audioService is null, so the first test is true and
            // play is always added in this branch.
            if (!isPlayingCurrent() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        else {
            if (!isPlayingCurrent() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            if (isPlayingCurrent() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }

        // Rewind appears only after the bar has moved past zero, and delete only when a cached
        // copy exists.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        if (audioCacheService.isDownloaded(getCurrentFile()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the index is saved; the playlist itself is fetched again from the playlist manager
        // in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

 	@Override
 	public void onNewIntent(Intent intent) {
        if (intent != null) {
	 		// Replacing the intent makes later getIntent calls in onStart see the new TRACK_INDEX.
	 		this.setIntent(intent);

            // The manager's current playlist replaces the shown one, and the new index is read
            // against it.
            Playlist tmpPlaylist = Podcast30069_PlaylistManager.getCurrentPlaylist();
            if (tmpPlaylist != null)
                playlist = tmpPlaylist;

	 		int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
 	}

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		// Loads the banner again after the superclass's delayed load.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30069_activity_title);

        // The controls are inflated from a stub. NO_ID keeps the ids inside the inflated layout,
        // so the play, pause and seek bar lookups find them.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and the container for context menus makes a long press open
            // the play, stream and download choices.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (categoryId == -1) {
        	// This screen's position among the app's activities, used to name the analytics
        	// category.
        	categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast30069");
        }

        // playlist is only assigned in onNewIntent, the audio connection callback, onStart and the
        // intent branch below. On a fresh instance this loadTrack is therefore skipped, and
        // onStart loads the restored trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
	 		Intent intent = getIntent();
	        if (intent != null) {
	            int index = intent.getIntExtra("TRACK_INDEX", -1);
	            playlist = Podcast30069_PlaylistManager.getCurrentPlaylist();
	            loadTrack(index);
	        }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Uses the theme colour until onToolbarSwatchReady supplies one.
        applyColor(-1);
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds whenever a bind was requested, even one that never connected, and drops the
        // reference so later callbacks treat the service as gone.
        if (audioConnected || audioBinding) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached views are cleared so the next onStart finds them again; a null seekBar also ends
        // the progress polling.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the manager when none is held yet; a restored trackIndex takes
        // priority over the intent's TRACK_INDEX.
        if (playlist == null)
            playlist = Podcast30069_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1)
                        loadTrack(idx);
                }
            }
        }
        
        // Read on every start, so a change made in the preferences applies when the user comes
        // back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent carries player type 2 so the service knows which player bound it; the
		// connection callback completes setup.
		if (!audioConnected && !audioBinding) {
			audioBinding = true;
			Intent i = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent i = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so downloads keep running after
            // onStop unbinds.
            startService(i);
            bindService(i, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast30069_cache.dat");
        }
        
        // Register for broadcasts from AudioService, FileDownloader and AudioCacheService
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

		// Returns early until the audio service connects, and onServiceConnected calls it again.
		setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity goes away, so it no longer touches the time
        // label.
        stopBlink();
        super.onDestroy();
    }

}
