/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services, an AudioService player and an AudioCacheService download cache. onStart loads
 * the shared playlist, shows the chosen track, binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them. The receivers
 * turn player, downloader and cache broadcasts into updates of the status line, seek bar,
 * play/pause buttons and menus. They act only when a broadcast concerns the track on screen,
 * matched by its URI. Options menu, context menu and control buttons send commands either straight
 * to a bound service or, when it is not bound, as start intents.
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

public class Podcast12450_Episode extends MivorioActivity {

    /**
     * Item ids for the long-press menu on the play, pause and buttons views. onCreateContextMenu
     * adds them and onContextItemSelected switches on them, so each value must stay distinct
     * within that menu.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * View references are looked up lazily by the getters and helpers below. statusText and
     * seekBar are cleared in onStop, so they are found again after the screen restarts.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * built, so every use checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private View buttonsView;

    /**
     * Playlist shown here. It may be swapped for the player's own instance when the service
     * connects, so comparisons with the player's playlist go through isSamePlaylist.
     */
    private Playlist playlist;
    /**
     * Index of this screen's podcast. onCreate resolves it while it is still -1, and showTrack
     * uses it in its analytics category.
     */
    int podcastId = -1;
	/**
	 * -1 means no track is shown yet. showTrack sets it only for an index that has an item in the
	 * playlist.
	 */
	private int trackIndex = -1; // This is the track index on the playlist.
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = true;
    /**
     * Decides how Play acts on a remote track that is not downloaded: STREAM plays it directly,
     * and any other value downloads it first. It is reloaded from preferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Posts the delayed status reset that follows a deleted cached file.
     */
    private final Handler handler = new Handler();
    /**
     * Static switch shared by all instances. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items and the long-press menu leaves out the download actions.
     */
    private static boolean showDownloadActions = true;

    /**
     * Needs both audioService and playlist, and the player must hold the same playlist as this
     * screen; the track it is on may differ.
     */
    private boolean isPlayerOnPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        } else {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
    }

    /**
     * Stricter than isPlayerOnPlaylist, because the player's current track index must also equal
     * trackIndex. Pause, the stop menu entries and the progress display use it so they only act on
     * this episode.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns the URI of the shown track, or an empty string when there is no playlist or no item
     * at trackIndex. Callers check that a broadcast's URI is non-empty before comparing, so an
     * empty result matches nothing.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Compares the playlist's own current index with the shown track. updateGotoMenu uses it to
     * decide whether to offer a jump to the current track.
     */
    private boolean isPlaylistAtTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Handles player broadcasts registered in onStart. STATE_CHANGED updates the controls only
     * when the event belongs to this screen's player type and to the shown track. Any other state
     * event means the player is not on this track, so progress is reset, Play is shown and
     * blinking stops.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // Player type 2 is the value this screen sets on the service in startPlayback and
                // when it hands over its playlist. The shown track must also be the playlist's
                // current one, and the broadcast item must match it. For example, a Playing event
                // for track 3 while track 5 is shown falls to the reset branch.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    applyPlaybackState(PlaybackState.valueOf(state));
                    // Only a Playing event rechecks the goto-current-track item; pause and stop
                    // leave it as it is.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // The FILE extra carries a URI that must equal the shown track's URI, so positions
                // reported for other episodes are ignored.
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    // getSeekBar also caches the view in seekBar, which is why the next line can
                    // use the field directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    // Stores the position per URI in the cache service, so restoreProgress and
                    // updateSeekBar can show it when the track is reopened while not playing.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored.
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only while it plays this screen's playlist
                // and the index has actually changed. The local trackIndex shadows the field,
                // hence the qualified name on the right.
                if (trackIndex != Podcast12450_Episode.this.trackIndex && isPlayerOnPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Shows the error state for any player error while the player is bound, without
                // checking which track the error concerns.
                if (audioService != null) {
                    showCacheState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts registered in onStart. Each action is acted on only when its
     * FROM_URI equals the shown track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long position = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total it shows "x of y" text and the progress bar; for example,
                    // 2 MB of 10 MB keeps the bar visible. An unknown total of 0 shows only the
                    // bytes received so far and leaves the bar as it was.
                    if (total > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, position, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(position), TimeFormatter.toProgressUnits(total));
                    } else {
                        showStatusMessage(TimeFormatter.formatBytes(context, position, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A running download changes which menu items apply, so their visibility is
                    // recomputed on each progress step.
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A non-empty message is shown inside the error_message text. Otherwise the
                    // description of the ERROR cache state is shown.
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
        }
    }

    /**
     * Looks the bar up lazily and tolerates a layout that lacks it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets max before progress, so the new progress is checked against the new maximum and not the
     * old one.
     */
    private void updateDownloadProgress(int position, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(position);
            // The bar hides itself once position reaches total. For example, 500 of 1000 units
            // shows it, and 1000 of 1000 hides it.
            downloadProgress.setVisibility(position < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles cache service broadcasts. LOADED refreshes the menus when either of the two cache
     * files this screen loads has finished loading. Every other action is filtered to the shown
     * track by URI and updates the status line, the progress bar and the menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // These are the two file names that cacheConnection and onStart pass to
                // setCurrentFile and loadCacheFileIfNotMarked.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast12450_cache.dat"))) {
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuVisibility();
                    showCacheState(CacheState.DOWNLOADED);
                    // Persists DOWNLOADED, together with the player position when the player is on
                    // this track.
                    updateCacheState(fromUri, CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

                     // The deleted notice stays for messageDisplayTime, 4500 ms, before the actual
                     // state replaces it.
                     showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        final int messageDisplayTime = 4500;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the delay, so it reads the services again, since they
                                // may have been unbound meanwhile. Player state takes precedence
                                // over cache state. With neither service bound, the notice stays
                                // and only the menus are refreshed.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getState(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheState(audioCacheService.getState(getCurrentUri()));
                                }
                                updateMenuVisibility();
                            }
                        }, messageDisplayTime);
                    }
                    Toast.makeText(Podcast12450_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheState(CacheState.CANCELLED);
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the URI in the FILE extra rather than in FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (status != null) {
                        // The status string must be the exact name of a CacheState constant for
                        // valueOf to accept it.
                        CacheState state = CacheState.valueOf(status);
                        showCacheState(state);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    /**
     * Lazy lookup that caches the view. It returns null when the layout lacks the view, and
     * callers check for that.
     */
    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        return pauseButton;
    }

    private View getButtonsView() {
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        return buttonsView;
    }

    /**
     * Shows exactly one of Play and Pause. It also points the click listener of the whole buttons
     * area at the matching action, so a tap anywhere on that area toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        ImageButton pauseButton = getPauseButton();
        ImageButton playButton = getPlayButton();
        View buttonsView = getButtonsView();
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a player state event onto the controls. Playing and Stopped prefer a stored cache state
     * such as DOWNLOADED over the plain label, and Paused starts the blinking time. Preparing
     * shows the buffering text only for a remote track the cache has not downloaded.
     */
    private void applyPlaybackState(PlaybackState state) {
        updatePlayPauseButtons(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            showCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlink();
            showCacheState(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            showCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's state for uri unless it is NONE, in which case defaultState is returned.
     * For example, a downloaded track that starts playing shows DOWNLOADED, while an uncached one
     * shows PLAYING.
     */
    private CacheState resolveCacheState(String uri, CacheState defaultState) {
        final CacheState cacheState = audioCacheService != null ? audioCacheService.getState(uri) : CacheState.NONE;
        return cacheState != CacheState.NONE ? cacheState : defaultState;
    }

    /**
     * Stores the state, together with the player's position when one is known. position stays -1
     * when the player is not on this track, and then only the state is written.
     */
    private void updateCacheState(String fromUri, CacheState state) {
        if (fromUri != null && audioCacheService != null && playlist != null) {
            int position = -1;
            if (isPlayingThisTrack()) {
                position = audioService.getPosition();
            }
            if (position != -1) {
                audioCacheService.setProgressAndState(fromUri, position, state);
            } else {
                audioCacheService.setState(fromUri, state);
            }
        }
    }

    /**
     * A track can be downloaded unless the cache already has it queued, downloading, downloaded or
     * playing, so NONE, CANCELLED and ERROR all count as downloadable. With no cache service
     * bound, nothing is downloadable.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheState state = audioCacheService.getState(uri);
            return state != CacheState.QUEUED &&
                    state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED &&
                    state != CacheState.PLAYING;
        }
    }

    /**
     * Shared by all instances of this screen. isParentReachable asks it about this activity with
     * the argument "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Adds an item only if its id is not already in the menu, so building the menu twice cannot
     * produce duplicates.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int stringId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // downloadable means a remote track the cache does not yet hold. A local file or an
            // already downloaded episode takes the play branch below instead.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri());
            if (downloadable) {
                if (showDownloadActions && isDownloadable(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only while the track is idle in the cache. For example, a
                // DOWNLOADING or PAUSED track hides it.
                boolean isBusy = false;
                if (audioCacheService != null) {
                    String uri = getCurrentUri();
                    CacheState state = audioCacheService.getState(uri);
                    isBusy = state == CacheState.STREAMING ||
                            state == CacheState.DOWNLOADING ||
                            state == CacheState.DOWNLOADED ||
                            state == CacheState.PLAYING ||
                            state == CacheState.PAUSED;
                }

                if (!isBusy) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
				
                // audioService is non-null here because isPlayingThisTrack checks it first and &&
                // stops on false.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no player bound, isPlayingThisTrack is false, so the inner condition is
                // true and Play is always added.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the seek bar is past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_PLAY:
                startPlayback(playbackSource);
                getActivityTitleForAnalytics();
                // Every way of starting playback from this screen logs the same Play event.
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12450");
                break;
            case CONTEXT_MENU_PAUSE:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                break;
            case CONTEXT_MENU_STOP:
                if (isPlayerOnPlaylist()) {
                    // Stop is sent to the service as a start intent. It acts on whatever track the
                    // player has, as long as the player holds this playlist.
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STREAM:
                // Streams regardless of the preferred playbackSource.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12450");
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else { // Service not bound.
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A PendingIntent for this playlist and track, with a fresh request code
                        // from RequestCodes.next(), goes to the cache service along with autoplay
                        // on.
                        int pendingIntentId = RequestCodes.next();
                        final PendingIntent pendingIntent = Podcast12450.pendingPlayIntent(this, playlist, trackIndex, currentItem.title, pendingIntentId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else { // Service not bound.
                            intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12450");
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else { // Service not bound.
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_REWIND:
                // Seeks the player to 0 and clears the stored progress of the playlist's current
                // item, which may not be the shown one. The seek bar is reset only when the player
                // is on the shown track.
                if (isPlayerOnPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Plays using the preferred playbackSource, so a tap may stream or download depending on
     * preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackSource);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12450");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Installed on the play and pause buttons in onCreate and swapped onto the buttons area by
     * updatePlayPauseButtons.
     */
    PlayClickListener playClickListener = new PlayClickListener();
    PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * The Connected and Bound flags are set when a service connects, and the Requested flags as
	 * soon as bindService is called. onStart binds only when both flags are false, and onStop
	 * unbinds when either is true.
	 */
	private boolean cacheBound;
    private boolean cacheBindRequested;
	private boolean playerConnected;
	private boolean playerBindRequested;
	/**
	 * On connect it decides which playlist the player and the screen share. A player with no
	 * playlist, or an empty one, receives ours, and one already holding the same playlist lends us
	 * its instance. One preparing, playing or paused on another playlist is left alone. Otherwise
	 * ours replaces its idle playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service in serviceReference. If that reference yields null, the
			// connection is ignored and playerConnected stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			playerConnected = true;

            updateSeekBar();
		  
			if (playlist != null) { // We're showing a playlist.
				// Put our playlist on the player unless it is busy with another one.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) { // Use the service's copy of the same playlist.
					// Taking the service's instance means this screen reads the same current index
					// and playback state as the player.
					playlist = servicePlaylist;
				} else if (servicePlaylist.playbackState == PlaybackState.Preparing ||
						servicePlaylist.playbackState == PlaybackState.Playing || servicePlaylist.playbackState == PlaybackState.Paused) {
					// Don't mess with playlist.
				} else { // Put our playlist on the service player. 
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
                // The goto-current-track item depends on the player's playlist, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                // Resumes the blink only when the player is paused on this very track.
                if (audioService != null &&
						playlist.getCurrentIndex() == Podcast12450_Episode.this.trackIndex &&
						audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the player's playlist when it
				// uses player type 2 and belongs to this activity. Ownership is matched by exact
				// class name or by the class name containing ownerName. The screen then shows that
				// playlist's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					String className = Podcast12450_Episode.this.getClass().getName();
					// Note: the UI class and the playlist class may be different.
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The system calls this when the service process is lost. The request flag stays set,
			// so onStop still unbinds.
			playerConnected = false;
            audioService = null;
		}
	};
    /**
     * Set from the binder on connect and cleared on disconnect or in onStop, so uses check it
     * first or go through isPlayerOnPlaylist.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Obtained in onCreate and used for registering and unregistering all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
	/**
	 * On connect it selects the shared audio_cache.dat and loads this podcast's own cache file
	 * unless it is already marked. It then shows the shown track's cache state, its stored
	 * progress unless the player is on it, and the menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadCacheFileIfNotMarked("Podcast12450_cache.dat");

				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// Same test as isPlayingThisTrack. When the player is on this track,
						// updateSeekBar shows the live position instead of the stored one.
						boolean playingThisTrack = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;

						if (!playingThisTrack) { // Restore progress bar if we're not playing now.
							restoreProgress(item.uri);
						}
					}
					updateMenuVisibility();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
    private AudioCacheServiceReceiver audioCacheReceiver;

    private AudioCacheService audioCacheService;

    /**
     * Shows the stored position for fromUri. A stored value of 0 or less leaves the seek bar
     * untouched, so callers reset it first when needed.
     */
    private void restoreProgress(String fromUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fromUri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    private void updateCacheStatus(String fileName) {
		if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(fileName);
			showCacheState(state);
		}
	}

    /**
     * Shows the goto item when the player plays this playlist but the playlist's current index is
     * not the shown track, for example playing track 4 while viewing track 2. The menu is
     * invalidated only when the visibility actually flips.
     */
    private void updateGotoMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean currentTrackItemIsVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShowItem = audioService != null &&
                    trackIndex != -1 &&
                    isPlayerOnPlaylist() &&
                    !isPlaylistAtTrack();
            if (currentTrackItemIsVisible != shouldShowItem) {
                gotoCurrentTrackItem.setVisible(shouldShowItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Switches the screen to the track at trackIndex and refreshes the views from its item; an
     * index without an item leaves the screen and the field unchanged. After filling title,
     * position, date, description and artist, it shows the cache state, resets and restores
     * progress, updates the menus and syncs the controls with the player.
     */
    private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
                this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;

                String date = "";
                // A parsed date is shown relative to now, with minute resolution and
                // abbreviations. A date DateParser cannot parse is shown as the raw stored text.
                if (item.date != null && item.date.length() > 0) {
                    Date publishedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (publishedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The position is shown 1-based, so index 0 on a 12-item playlist reads as 1
					// of 12.
					String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackNumber);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description falls back to the no_description text, while an empty one
					// is shown as empty.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}

				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				// Heading, divider and text are shown or hidden together, so an empty artist
				// leaves no gap.
				if (item.artist != null && item.artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(item.artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
				} else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
				}

				updateCacheStatus(item.uri);

				// The download bar stays only while the cache reports DOWNLOADING. A cache that is
				// not yet bound reports NONE, which hides the bar.
				CacheState downloadState = getCacheState(item.uri);
				if (downloadState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Duration is stored in seconds while the seek bar runs in milliseconds, so 90 s
				// gives a max of 90000. A zero duration keeps the previous max and total text.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Resetting first means a track without stored progress does not keep the previous
				// track's position.
				resetProgress();
				restoreProgress(item.uri);

                updateGotoMenu();
                updateMenuVisibility();
				// Runs last, so the player's live state overrides the stored progress when the
				// player is on this track.
				syncWithPlayer();

				getActivityTitleForAnalytics();
				// The analytics category names this podcast through podcastId.
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

    /**
     * Returns NONE while the cache service is not bound.
     */
    private CacheState getCacheState(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fromUri);
        } else {
            return CacheState.NONE;
        }
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12450_activity_title);
    }

	/**
	 * Records PAUSED in the cache before sending PAUSE to the player. It does nothing unless the
	 * player is on this exact track.
	 */
	private void pausePlayback() {
        if (isPlayerOnPlaylist() && isPlayingThisTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
	}

	/**
	 * Pushes this playlist onto the player, then chooses how to play the shown track. Local files
	 * and assets are sent to the player directly, and so is a remote episode the cache has
	 * downloaded. An uncached one streams when source is STREAM, or otherwise is downloaded if
	 * isDownloadable allows it. Each route that sends PLAY first stores the seek bar position as
	 * the start point.
	 */
	private void startPlayback(PlayerType source) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Unlike the connect handler, this takes over the player even when it holds another
        // playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
				final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                // The SEEK_TO extra resumes from wherever the seek bar stands; for example, a
                // track at 65000 ms restarts at 1:05.
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
				showCacheState(CacheState.PLAYING);
				startPlayerService(intent);
			} else if (!item.isLiveStream() && item.isRemote()) {
				if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(item.uri)) {
						final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
						CacheState state = CacheState.PLAYING;
						// If the player already has this file and is streaming it, the label reads
						// STREAMING instead of PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isStreaming()) {
								state = CacheState.STREAMING;
							}
						}
						showCacheState(state);
						startPlayerService(intent);
					} else { // Not downloaded.
						if (source == PlayerType.STREAM) {
							final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);
							CacheState state = CacheState.STREAMING;
							// If the player already has this file from local storage, the label
							// reads PLAYING instead of STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								if (audioService.isPlayingLocalFile()) {
									state = CacheState.PLAYING;
								} else {
									state = CacheState.STREAMING;
								}
							}
							showCacheState(state);
							startPlayerService(intent);
						} else if (isDownloadable(item.uri)) { // Download first.
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    boolean downloadStarted = audioCacheService.download(uri, true);
                                    if (!downloadStarted) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
							}
						}
					}
				} else { // cacheService was null.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Same matching rule as the receivers, so a null or empty name never matches.
     */
    private boolean isCurrentFile(String sourceFileName) {
		return sourceFileName != null && sourceFileName.length() > 0 && sourceFileName.equals(getCurrentUri());
	}
	
	/**
	 * Starts the player with the intent and also binds with it if not yet connected. When already
	 * connected, it refreshes the seek bar at once, since no connect callback will follow.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!playerConnected) {
			playerBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
            updateSeekBar();
		}
	}

    /**
     * Resets the bar and the text to the start; the text is set even when the seek bar is absent.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the controls in line with the player's current state. When the player is on another
     * track, only Play is shown and blinking stops. Unlike applyPlaybackState, a Stopped player
     * here also restores the stored progress after resetting.
     */
    private void syncWithPlayer() {
		if (audioService == null) {
			return;
		}
		
		boolean ourTrack = isPlayingThisTrack();
		updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
		if (!ourTrack) {
			stopBlink();
			return;
		}
		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
            updateSeekBar();
			stopBlink();
			showCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			startBlink();
			showCacheState(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			restoreProgress(getCurrentUri());
			stopBlink();
			showCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Shows free text such as progress or errors. showCacheState writes the same view, so the last
	 * call wins.
	 */
	private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
			statusText.setText(message);
		}
	}

    /**
     * STOPPED and READY clear the status line, and every other state shows its own description.
     */
    private void showCacheState(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText(""); // clear
            } else {
                statusText.setText(state.getDescription(this));
            }
        }
    }

    private TextView getTotalTimeText() {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeText;
    }

    private TextView getCurrentTimeText() {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeText;
    }

    /**
     * Setters that do nothing when the layout lacks the time view.
     */
    private void setTotalTime(String text) {
        TextView textView = getTotalTimeText();
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        TextView textView = getCurrentTimeText();
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Adjusts the download, cancel and delete items from the cache state while the menu is
     * showing, and invalidates the menu only if a visibility changed. Without the cache service or
     * the playlist, all three are hidden. Here Cancel follows DOWNLOADING only, while the rebuild
     * in onPrepareOptionsMenu also counts QUEUED.
     */
    private void updateMenuVisibility() {
        boolean refreshMenu = false;
        
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        } else {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Same downloadable test as the context menu: a remote track not yet cached.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                boolean itemIsVisible = downloadItem.isVisible();
                boolean shouldShowItem = downloadable && isDownloadable(uri);
                if (itemIsVisible != shouldShowItem) {
                    downloadItem.setVisible(shouldShowItem);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean itemIsVisible = cancelDownloadItem.isVisible();
                boolean shouldShowItem = downloadable && isDownloading(uri);
                if (itemIsVisible != shouldShowItem) {
                    cancelDownloadItem.setVisible(shouldShowItem);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean itemIsVisible = deleteItem.isVisible();
                // Delete depends only on the cache holding the file, not on downloadable.
                boolean shouldShowItem = audioCacheService.isDownloaded(getCurrentUri());
                if (itemIsVisible != shouldShowItem) {
                    deleteItem.setVisible(shouldShowItem);
                    refreshMenu = true;
                }
            }
        }
        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * True only for DOWNLOADING, and false while unbound.
	 */
	private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheState state = audioCacheService.getState(uri);
            return state == CacheState.DOWNLOADING;
        }
	}

	/**
	 * Also true for QUEUED, so a waiting download can be cancelled from both menus.
	 */
	private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheState state = audioCacheService.getState(uri);
            return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
        }
	}

	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // titleVisible starts false, so the first tick hides the text and each later tick
            // flips it. A tick does nothing until the current-time view has been looked up.
            if (currentTimeText != null) {
                if (titleVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

	/**
	 * Phase of the blink. stopBlink does not reset it; it forces the text visible directly.
	 */
	private boolean titleVisible;

    /**
     * Polls the player once a second and copies its position into the seek bar and time text when
     * the player is on this track. It reschedules itself only while playing, so pausing, stopping
     * or onStop clearing seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean updateProgress = isPlayerOnPlaylist() &&
                            audioService.currentTrackIndex == trackIndex;
                    if (updateProgress) {
                        int position = audioService.getPosition();
                        // Zero or negative positions are shown as 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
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
		}
	};

	/**
	 * Keeps the cached field, whereas updateSeekBar always looks the view up again.
	 */
	private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    /**
     * Swatch color stored by onToolbarSwatchReady and painted behind the controls and the header.
     */
    private int toolbarColor;
	/**
	 * Tint for the control icons and texts. This default applies until a theme or swatch color
	 * replaces it.
	 */
	private int toolbarIconColor = 0xdfffffff;

    /**
     * -1 means no explicit color: the toolbar theme's color is used if the theme attribute
     * resolves, and otherwise the previous tint stays. The tint then goes to the play and pause
     * icons and to the time, status, track and date texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                toolbarIconColor = color;
            }
        } else {
            toolbarIconColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarIconColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarIconColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarIconColor);
        }

        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(toolbarIconColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarIconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12450_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Both buttons and the buttons area open the same context menu on long press.
        ImageButton playButton = getPlayButton();
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        ImageButton pauseButton = getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        View buttonsView = getButtonsView();
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast12450");
		}

		if (savedInstanceState != null) { // Restore member.
			// The saved index survives here, and onStart shows it once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		} 

		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12450_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded now and again in onDelayedAdLoad.
        AdLoader.loadBanner(this, layout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out absent parts and dropping
                // the parentheses when none exist. For example, a title T with only album B gives
                // "T (B) uri". The result fills the listening_to text.
                String shareText = "";
                String podcastTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String episodeTitle = episode.title;
                        String artist = episode.artist;
                        String album = episode.album;
                        String date = episode.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate =  date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            episodeTitle += " (";
                            if (hasArtist) {
                                episodeTitle += artist;
                                if (hasAlbum) {
                                    episodeTitle += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that cannot be parsed is left out of the shared text
                                    // rather than shown raw.
                                    Date publishedDate = DateParser.parse(date);
                                    if (publishedDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                episodeTitle += album;
                                if (hasDate) {
                                    Date publishedDate = DateParser.parse(date);
                                    if (publishedDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date publishedDate = DateParser.parse(date);
                                if (publishedDate != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle += ")";
                        }
                        episodeTitle += " ";
                        episodeTitle += episode.uri;
                        shareText = episodeTitle;
                    }
                    podcastTitle = shareText;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));
                startActivity(sendIntent);
                return true;
			case R.id.stop:
				if (isPlayerOnPlaylist()) {
					intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
                if (isPlayerOnPlaylist()) {
                    // Same steps as the context menu's rewind.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.goto_current_track:
				int messageId;
				// Jumps to the playlist's current track. Otherwise a toast explains why it cannot:
				// no current track (-1) or no playlist.
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else { // Service not bound.
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else { // Service not bound.
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // For example, the player on track 4 of this playlist while track 2 is shown makes
                // the item visible. A current index of -1 hides it.
                gotoCurrentTrackItem.setVisible(visible && currentTrackIndex != -1 && currentTrackIndex != trackIndex); // If the track index is different.
            }
        }

        if (showDownloadActions) {
            if (audioCacheService == null || playlist == null) {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            } else {
                String uri = getCurrentUri();
                AudioItem item = playlist.getItem(trackIndex);
                boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);
                if (downloadItem != null) {
                    downloadItem.setVisible(downloadable && isDownloadable(uri));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the track index survives recreation; onStart gets the playlist back from
		// Podcast12450_PlaylistManager.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
            Playlist loadedPlaylist = Podcast12450_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout imageLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (imageLayout != null) {
				imageLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast12450_PlaylistManager.getLoadedPlaylist();
		} 

		if (playlist != null) {
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					int restoreTrackPosition = intent.getIntExtra("TRACK_INDEX", -1);
                    if (restoreTrackPosition != -1) {
                        showTrack(restoreTrackPosition);
                    }
				}
			}
		} 
		
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		if (!playerConnected && !playerBindRequested) {
			playerBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The START binding intent carries player type 2, like the play intents.
			intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // The cache service is started as well as bound, and bound with BIND_IMPORTANT. When it is
        // already bound from before, the two cache files are selected again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast12450_cache.dat");
            }
        }

        if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				// Registered with LocalBroadcastManager, so only broadcasts sent through it within
				// this app arrive.
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

		updateSeekBar();
	}

    @Override
	public void onStop() {
		super.onStop();

        // Saving runs before unbinding, while audioCacheService is still set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

		if (playerConnected || playerBindRequested) {
			unbindService(playerConnection);
			playerConnected = false;
			playerBindRequested = false;
            audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
            audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing seekBar also ends progressUpdater's loop, which checks the field on each tick.
        statusText = null;
        seekBar = null;
	}

	/**
	 * Shows the live position and duration when the prepared player is on this track, and starts
	 * the one-second updater while it plays. Otherwise it shows the cache's stored progress. It
	 * then installs the drag listener and sets the play/pause buttons, returning early without
	 * either when the bar or the player is missing.
	 */
	private void updateSeekBar() {
		// Always looks the view up again, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean isThisTrackOnPlaylist = isPlayerOnPlaylist() && audioService.currentTrackIndex == trackIndex;

        boolean isPlayerActive = audioService.isPrepared();
		if (isPlayerActive && isThisTrackOnPlaylist) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			// Set total time.
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
			
			// Start updating progress.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem currentItem = null;
			if (playlist != null) {
				currentItem = playlist.getItem(trackIndex);
			} // Can be null.

			if (audioCacheService != null && currentItem != null) {
                int position = audioCacheService.getProgress(currentItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// Dragging seeks the player only when it is on this track. It always updates the time text
		// and stores the position, so the next Play starts from the dragged point through
		// getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean inPlaylist = isPlayerOnPlaylist() && audioService.currentTrackIndex == trackIndex;
					if (inPlaylist) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
				}
			}
		});

        updatePlayPauseButtons(audioService.isPlaying() && isThisTrackOnPlaylist);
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
        // Stops the blink timer before the screen is destroyed.
        stopBlink();
        super.onDestroy();
    }

	private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
	}

	/**
	 * Stops the timer and forces the time visible, so stopping during the hidden phase does not
	 * leave it invisible. Nothing happens until the current-time view has been looked up.
	 */
	private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                getBlinkTimer().stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
	}

    private BlinkTimer getBlinkTimer() {
        return blinkTimer;
    }
}
