/*
 * Shows one podcast episode from a playlist and keeps its play and pause buttons, seek bar,
 * elapsed and total time, status text and menus in step with two bound services: an audio playback
 * service and an audio cache service. It also follows local broadcasts from those services and
 * from a file downloader. showTrack fills the views for a playlist index. playEpisode decides
 * whether to play a local or cached file, stream it, or hand it to the cache for download. The
 * receivers react to state, position, track and download changes. onStart binds the services and
 * registers the receivers, and onStop saves the cache, unbinds, unregisters and drops some view
 * references. Service references are null until a connection reports and again after onStop, so
 * most methods check them before use, and the displayed index is saved under the "Track" key.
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

import java.util.Date;

public class Podcast30070_Episode extends MivorioActivity {
    /**
     * Static and only read in this class. When false, the download and download-and-play entries
     * are left out of the context menu, and onPrepareOptionsMenu hides the download, cancel and
     * delete options items.
     */
    private static boolean allowDownload = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not looked up yet. onCreate fills it from AppUtils.getActivityIndex, and showTrack
     * uses it to name the activity in its analytics event.
     */
    int analyticsId = -1;

    /**
     * Track the index of the item being displayed. Index is used to look up items
     * in the playlist, not actual track ID from the feed.
     */
    private int trackIndex = -1;
    /**
     * Read in onCreateOptionsMenu. When true the share item is always shown as an action with a
     * share icon; when false it is removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Player type used by the play button and the context-menu Play entry. It starts as STREAM and
     * onStart replaces it with the preference from PodcastPreferences.getDefaultPlayMode, so the
     * preference wins from the first start on.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Looked up lazily, both here and in setPlayPauseVisible. setPlayPauseVisible shows exactly
     * one of the two buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * View caches filled on first use by their setters. statusText and seekBar are cleared in
     * onStop and looked up again after that; the time views are kept.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu has been built, so every
     * update method checks them before changing visibility.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Container around the buttons. setPlayPauseVisible swaps its click listener, so a tap on it
     * pauses while playing and plays otherwise.
     */
    private View buttonsView;

    /**
     * Created on the activity's thread. It posts the delayed status restore that follows a DELETED
     * broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the colour of the time, status, track and date texts.
     * applyToolbarColor replaces it, and it keeps this start value only when no theme colour can
     * be resolved.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Last body colour received in onToolbarSwatchReady. It is applied to the control and header
     * backgrounds there.
     */
    private int toolbarColor;
    /**
     * The visibility that the next blink tick applies to the elapsed time. It flips after each
     * tick.
     */
    private boolean blinkVisible;

    // Toggles the elapsed time on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the elapsed time according to blinkVisible and then flips
            // the flag, so the time alternates while playback is paused. A tick does nothing
            // before the time view has been looked up.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Audio service
    private AudioService audioService;
    /**
     * audioBound becomes true only when the connection delivers a usable service.
     * audioBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while the connection is pending. onStop clears both flags.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Non-null exactly while registered with localBroadcast. onStart registers it and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    // File downloader
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Obtained in onCreate. onStart and onStop need it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Cache service reference. It is null before cacheConnection reports, after a disconnect, and
     * after onStop. Callers often copy it to a local first and then use the copy.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same rules as audioBound and audioBindRequested, but for the cache service
     * connection.
     */
    private boolean cacheBound;

    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Playlist being shown, indexed by trackIndex. It comes from Podcast30070_PlaylistManager, or
     * it is swapped for the audio service's own instance when both describe the same playlist, so
     * that current index and playback state are shared.
     */
    private Playlist playlist;

    /**
     * Play button handler. It plays with the preferred player type and records a "Play" analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playbackMode);
            // Record event
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30070");
        }
    }

    /**
     * Single instances are kept so that setPlayPauseVisible can hand the same listeners to the
     * buttons container again and again.
     */
    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Pause button handler. pausePlayback itself does nothing unless the service is on the
     * displayed track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Looks the seek bar up only when the field is empty and returns null when the layout has
     * none. Callers check the result and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Audio service connection. On connect it reconciles the screen's playlist with the service's
     * playlist and then refreshes the seek bar, the menus and the blink state. On disconnect it
     * only drops the reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference.get(). When that returns
            // null the callback leaves at once and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            // Refresh view with current state
            updateSeekBar();
            // With a playlist on this screen there are three cases. If the service has no items,
            // it takes ours. If it holds the same playlist, we adopt the service's instance. If it
            // holds a different one, ours replaces it only when its state is none of Preparing,
            // Playing or Paused.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Load the current playlist into the service - there is no active playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 is set together with each setPlaylist. The same value travels
                    // in the PLAYER_TYPE extras and is checked in AudioServiceReceiver and below,
                    // to recognise playlists that belong to this screen.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Same playlist as in activity; use the service's instance.
                        playlist = activePlaylist;
                    } else {
                        // Load the new playlist unless the service is preparing, playing or paused
                        if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && activePlaylist.playbackState != AudioService.PlaybackState.Playing && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Update the menus based on the current state of the service
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Blinking starts only when the playlist's current index is the displayed
                    // track, the service is paused, and the playlist's current item is the same as
                    // the service's current item.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            // Blink the elapsed time while paused
                            startBlink();
                        }
                    }
                }
            } else {
                // View has no playlist; check if the service has a playlist for this view
                Playlist activePlaylist = audioService.getPlaylist();
                // Without a playlist, for example when the screen is reopened while audio runs,
                // the service's playlist is adopted. It must be non-empty and marked with player
                // type 2.
                if (activePlaylist != null && activePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // The service playlist should only be loaded if it was for this view
                    String className = Podcast30070_Episode.this.getClass().getName();
                    // The owner check matches on either of two fields. activityClassName must
                    // equal this class's full name, or ownerName must be a substring of it; an
                    // ownerName such as "Podcast30070" would match this class.
                    if (className.equals(activePlaylist.activityClassName)
                            || className.contains(activePlaylist.ownerName)) {
                        playlist = activePlaylist;
                        // Shows the track the service is currently on, which also sets trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference and the bound flag are cleared. audioBindRequested stays true, so
            // onStart does not bind again until onStop has reset it.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on. It is
     * false while the service is unbound or the screen has no playlist.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * True when the service holds this playlist and its currentTrackIndex is the displayed
     * trackIndex. It does not check whether audio is actually playing, so callers add isPlaying or
     * isPaused where that matters.
     */
    private boolean isCurrentPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.currentTrackIndex == trackIndex);
        } else {
            return false;
        }
    }

    /**
     * Compares the playlist's own current index, not the service's currentTrackIndex. The two
     * agree once the playlist is the service's instance.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * The service is started first so it keeps running apart from this binding. If already bound,
     * the seek bar is refreshed now; otherwise a bind is requested, and audioConnection does the
     * refresh when it connects.
     */
    private void startAudioIntent(Intent audioIntent) {
        startService(audioIntent);
        if (audioBound) {
            updateSeekBar();
        } else {
            audioBindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Cache service connection. On connect it selects the cache files and then refreshes the
     * status, the saved progress and the menu items for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Unlike the audio connection, cacheBound is set even when the reference comes back
            // null. The null check that follows guards all further work.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The same two file names are applied again in onStart when the connection is
                // still bound. AudioCacheServiceReceiver reacts to LOADED only for these two
                // names.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast30070_cache.dat");
                // Can now update cache state
                if (playlist != null) {
                    // Null when no track is shown yet (trackIndex -1) or the index is not in the
                    // playlist. In that case only the menu items are updated.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);
                        boolean refreshProgress = true;
                        // Saved progress is not restored when the service is already on this
                        // track. updateSeekBar shows the live position in that case, and the saved
                        // value would overwrite it.
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                // Do not reload progress if the audio service is on the same track
                                refreshProgress = audioService.currentTrackIndex != trackIndex;
                            }
                        }
                        if (refreshProgress) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    // Enable/disable download|stop menu item
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * STOPPED and READY clear the status line. Every other state shows the description the state
     * supplies for this context.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED
                    || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDescription(this));
            }
        }
    }

    /**
     * Plain text variant of the status line, used for buffering notices, download byte counts,
     * error messages and the deleted notice.
     */
    private void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Resets only the position and the elapsed text. The seek bar maximum and the total time stay
     * as they are.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * URI of the displayed track, or "" when there is no playlist or item. Every URI comparison
     * here also requires a non-empty URI, so this fallback never matches a broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its previous text.
     */
    private void refreshCacheState(String url) {
        AudioCacheService cacheService = audioCacheService;
        if (cacheService != null) {
            setStatusState(cacheService.getState(url));
        }
    }

    /**
     * The cache's state wins unless it is NONE. For example, a file still DOWNLOADING while it
     * plays shows DOWNLOADING, not the PLAYING fallback. With no cache service the state counts as
     * NONE and the fallback is used.
     */
    private CacheItem.CacheState resolveCacheState(String currentFile, CacheItem.CacheState fallbackState) {
        final AudioCacheService cacheService = audioCacheService;
        final CacheItem.CacheState state = cacheService != null ? cacheService.getState(currentFile) : CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return fallbackState;
    }

    /**
     * Applies only a positive saved position, in the same units as the seek bar. A zero or missing
     * value leaves the bar untouched, which is why showTrack and syncWithService reset the bar
     * first.
     */
    private void restoreSavedProgress(String url) {
        AudioCacheService cacheService = audioCacheService;
        if (cacheService != null) {
            int pos = cacheService.getProgress(url);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
            }
        }
    }

    /**
     * Whether the URL is the one of the displayed track.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentFile());
    }

    /**
     * Only acts when the service is on the displayed track. The cache entry is set to PAUSED
     * before the PAUSE action is sent, so the status follows without waiting for the service's
     * broadcast.
     */
    private void pausePlayback() {
        if (isCurrentPlaying()) {
            // Set state now for reduced latency
            final AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent pause = new Intent(
                    "com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(pause);
        }
    }

    /**
     * False while the cache is unbound. Otherwise every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, including STREAMING, PAUSED, CANCELLED and ERROR.
     */
    private boolean canDownload(String url) {
        AudioCacheService cacheService = audioCacheService;
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getState(url);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Used by the context menu's cancel entry and by onPrepareOptionsMenu's cancel item.
     * updateMenuItems checks only DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String url) {
        AudioCacheService cacheService = audioCacheService;
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getState(url);
        return state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String url) {
        AudioCacheService cacheService = audioCacheService;
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getState(url);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Get the seek bar position or zero if there is no seek bar.
     * @return The seek bar position or zero.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Does nothing when there is no playlist or trackIndex is not a valid index. Local files and
     * assets are played directly. Remote items other than live streams go through the cache: a
     * cached copy is played, STREAM mode streams, and any other mode downloads first. Live streams
     * and other items take no action here.
     */
    private void playEpisode(PlayerType playWith) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Ensure audio service has current playlist
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                // Local file - no streaming necessary
                Intent play = new Intent(
                        "com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                // Every PLAY intent carries the same three extras: the playlist index, player type
                // 2, and the seek bar position to start from.
                play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                play.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                AudioCacheService audioCache = audioCacheService;
                // The start position is saved in the cache, so it survives for this URI if the
                // screen is left before the service reports progress.
                if (audioCache != null)
                    audioCache.setProgress(item.uri, seekPos);
                setStatusState(CacheItem.CacheState.PLAYING);
                startAudioIntent(play);
            } else if (!item.isLiveStream() && item.isRemote()) {
                // Audio cache needed
                AudioCacheService cache = audioCacheService;
                // Without a bound cache service no remote item is played, and a toast reports the
                // problem.
                if (cache != null) {
                    // Try to play if already in cache
                    if (cache.isDownloaded(item.uri)) {
                        Intent play = new Intent(
                                "com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(),
                                AudioService.class);
                        play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        play.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.uri, seekPos);
                        // The status shows STREAMING only when the service is already on this very
                        // file and streaming it; otherwise PLAYING.
                        CacheItem.CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        setStatusState(state);
                        startAudioIntent(play);
                    } else {
                        // When the file is not cached, the player type decides. STREAM streams at
                        // once, and any other type starts a download that also plays, provided
                        // canDownload allows it. If it does not allow it, for example because the
                        // file is already queued or downloading, nothing happens.
                        if (playWith == PlayerType.STREAM) {
                            Intent play = new Intent(
                                    "com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(),
                                    AudioService.class);
                            play.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            // Start player at saved position (if any)
                            int seekPos = getSeekPosition();
                            play.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                            // Remember where we started streaming
                            audioCacheService.setProgress(item.uri, seekPos);

                            // The reverse of the cached case: PLAYING only when the service is on
                            // this file and playing a local copy, otherwise STREAMING.
                            CacheItem.CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
                                    CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                            setStatusState(state);

                            startAudioIntent(play);
                        } else if (canDownload(item.uri)) {
                            // Download the file, then play it
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // External storage must be available to hold the cache file.
                                // Otherwise a toast is shown and the saved progress is not
                                // changed.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Remember where we started
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // Cache service manages download and playback
                                    boolean started = cache.download(uri, true);
                                    if (!started) {
                                        // Download service didn't accept the request.
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // No storage to hold cache file
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The argument means "playing": when true, the pause button shows and a tap on the container
     * pauses; when false, the play button shows and a tap plays.
     */
    private void setPlayPauseVisible(boolean play) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(play ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Moves the bar every 1000 ms while the service plays the displayed track of this playlist,
     * and then reposts itself. The chain ends once the service stops playing or the seekBar field
     * is null, for example after onStop clears it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    // Also updates while paused, so the bar shows the paused position, but only
                    // schedules the next tick while playing.
                    boolean updateView = audioService.isPlaying() || audioService.isPaused();
                    if (updateView) {
                        boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (isPlaying) {
                            int pos = audioService.getPosition();
                            if (pos > 0) {
                                seekBar.setProgress(pos);
                                setCurrentTime(TimeFormatter.formatMillis(pos));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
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
     * Looks the seek bar up again on every call, because onStop clears the field. On the service's
     * current track it shows the live position and duration; otherwise it shows the cache's saved
     * position. It also installs a fresh change listener each time.
     */
    private void updateSeekBar() {
        // Get latest progress and elapsed time from the service when it is on the current track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            // The service's duration becomes the bar maximum, so progress and the SEEK_TO values
            // share the service's position units. A non-positive duration shows "0:00" as total.
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts a progressUpdater chain only while actually playing. A paused track
                    // keeps its last position.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Audio service is not on this track. Show last play position.
                // Restore saved position from the cache
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int savedPos = audioCacheService.getProgress(item.uri);
                    if (savedPos > 0) {
                        seekBar.setProgress(savedPos);
                        setCurrentTime(TimeFormatter.formatMillis(savedPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item the bar goes to 0, and the elapsed text
                    // is left as it was.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only changes made by the user count. The service seeks only when it is on
                    // this track, but the elapsed text and the cache's saved progress always
                    // follow. For example, dragging to 60000 on a track that is not playing saves
                    // 60000, and the next Play sends SEEK_TO 60000.
                    if (fromUser && audioService != null) {
                        // Set pos in the service only if the current playlist
                        // for the service
                        // is this one
                        boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (isPlaying)
                            audioService.seekTo(progress);
                        // Always set the position display
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        // Save new position
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });

            // The pause button shows only when the service is playing and on this track of this
            // playlist.
            setPlayPauseVisible(audioService.isPlaying() && isPlaying);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Handles playback broadcasts. State changes for this track drive the buttons, blink and
     * status. Position changes for this file move the bar and are saved. A track change in the
     * shared playlist follows the service to its new track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                // Ignore changes not related to this view
                boolean isPlaying = playerType == 2 && playlist != null
                        && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());
                if (isPlaying) {
                    // The STATE extra must be the name of a PlaybackState constant. valueOf throws
                    // for any other string.
                    AudioService.PlaybackState player = AudioService.PlaybackState.valueOf(state);
                    setPlayPauseVisible(player == AudioService.PlaybackState.Playing);

                    if (player == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // While playing, the cache's state is shown if it has one, for example
                        // DOWNLOADED. PLAYING is only the fallback.
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (player == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (player == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (player == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                // Check if preparation is for stream or cache play
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a Playing state can move the service to a different track, so the goto
                    // item is rechecked only then.
                    if (player == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    // Reset seek bar and Play/Pause buttons
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only for the displayed file and is also saved in the
                // cache. A missing SEEK_POSITION extra counts as 0.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fromUri, pos);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service only when it plays this screen's playlist and moved to a
                // different index. A missing extra gives -1.
                int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast30070_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null)
                    setStatusState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Handles cache broadcasts. All actions except LOADED are filtered by the FROM_URI or FILE
     * extra matching the displayed file, and each refreshes the status line and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED carries the cache file name instead of a track URI. It matters only for
                // the two files chosen in cacheConnection and onStart.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                if (fromUri != null
                        && (fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast30070_cache.dat"))) {
                    // Enable/disable download|stop menu item
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // Enable/disable download|stop menu item
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // the progress bar is hidden, the menus are updated and DOWNLOADED is shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // Hide the progress bar
                    hideDownloadProgress();
                    // Enable/disable download|stop menu item
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    if (fromUri != null) {
                        if (audioCacheService != null && playlist != null) {
                            // Save the player position with the downloaded state
                            int pos = isCurrentPlaying() ? audioService.getPosition() : -1;
                            if (pos != -1) {
                                audioCacheService.setProgressAndState(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    // Enable/disable download|stop menu item
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        setStatusState(CacheItem.CacheState.ERROR);
                    // Enable/disable download|stop menu item
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // The deleted notice stays for 4500 ms. Then the status reflects the live state
                // again: PLAYING or PAUSED when the service is in that state, otherwise the
                // cache's state for the file.
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // Show the deleted status for a while
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The fields are read when the runnable runs, not when it is posted. After
                        // onStop both services are null, and only the menu update still takes
                        // place.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        // Audio still playing - reset to playing state
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        // Audio still paused - reset to paused state
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        // Report the current state of the file
                                        setStatusState(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    // Report the current state of the file
                                    setStatusState(audioCacheService.getState(getCurrentFile()));
                                }
                                // Enable/disable menu item
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast30070_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // The STATUS extra must be the name of a CacheState constant. valueOf throws
                    // for any other string, and a missing extra is ignored.
                    String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (state != null) {
                        setStatusState(CacheItem.CacheState.valueOf(state));
                        // Enable/disable menu item
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the displayed file. Progress updates the text and the
     * progress bar; a cancel or error hides the bar and refreshes the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (item != null && item.length() > 0
                        && item.equals(getCurrentFile())) {
                    long progress = intent
                            .getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows "x of y" and the bar is filled. Both byte
                    // counts go through TimeFormatter.toProgressUnits because the ProgressBar
                    // takes int values, and the bar hides once progress reaches the total. With a
                    // total of 0 or less, only the byte count is shown.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                        progress,
                                        total,
                                        context.getString(R.string.downloading_x_of_y_bytesize)
                                )
                        );
                        int progressVal = TimeFormatter.toProgressUnits(progress);
                        int totalVal = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalVal);
                            downloadProgress.setProgress(progressVal);
                            downloadProgress
                                    .setVisibility(progressVal < totalVal ? View.VISIBLE
                                            : View.GONE);
                        }
                    } else {
                        setStatusText(
                                TimeFormatter.formatBytes(context,
                                        progress,
                                        context.getString(R.string.downloading_x_bytesize)
                                )
                        );
                    }
                    // Enable/disable menu item
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (item != null && item.length() > 0
                        && item.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    // Remove progress bar
                    hideDownloadProgress();
                    // Enable/disable menu item
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (item != null && item.length() > 0
                        && item.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        setStatusState(CacheItem.CacheState.ERROR);
                    // Hide the progress bar
                    hideDownloadProgress();
                    // Enable/disable download|stop menu item
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Only delegates. The saved "Track" index is read back in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the displayed index is saved. The playlist itself is fetched again from
        // Podcast30070_PlaylistManager or the audio service.
        outState.putInt("Track", trackIndex);
    }

    private void startBlink() {
        BlinkTimer timer = blinkTimer;
        if (timer != null)
            timer.start();
    }

    /**
     * Also makes the elapsed time visible again, so a blink cycle never leaves it hidden.
     */
    private void stopBlink() {
        BlinkTimer timer = blinkTimer;
        if (timer != null && currentTimeText != null) {
            timer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The goto item shows when the service is bound, a track is displayed, the service holds this
     * playlist, and the playlist's current index is not the displayed one. The menu is rebuilt
     * only when visibility changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean vis = gotoTrackItem.isVisible();
            boolean makeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (vis != makeVisible) {
                gotoTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state of the displayed file.
     * It hides all three while the cache or the playlist is missing, and rebuilds the menu only if
     * a visibility changed.
     */
    private void updateMenuItems() {
        AudioCacheService cacheService = audioCacheService;
        boolean recreate = false;
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Only remote items that are not cached yet count here. Local files and assets never
            // get the download or cancel items.
            boolean isFileFromService = item != null && item.isRemote() && !cacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean vis = downloadItem.isVisible();
                boolean makeVisible = isFileFromService && canDownload(currentFile);
                if (vis != makeVisible) {
                    downloadItem.setVisible(makeVisible);
                    recreate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean vis = cancelDownloadItem.isVisible();
                boolean makeVisible = isFileFromService
                        && isDownloading(currentFile);
                if (vis != makeVisible) {
                    cancelDownloadItem.setVisible(makeVisible);
                    recreate = true;
                }
            }
            if (deleteItem != null) {
                boolean vis = deleteItem.isVisible();
                boolean makeVisible = isFileFromService
                        && cacheService.isDownloaded(getCurrentFile());
                if (vis != makeVisible) {
                    deleteItem.setVisible(makeVisible);
                    recreate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                recreate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                recreate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                recreate = true;
            }
        }
        if (recreate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Fills the episode views for a playlist index, which is not a feed id. An index with no item
     * leaves everything unchanged, including trackIndex. After the views, it restores saved
     * progress, updates the menus, and finally lets the live service state override what was
     * restored.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;
        // Index into the playlist, not a feed id
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String dateText = "";

        // A parsable date is shown relative to now, at no finer than minute resolution, with
        // abbreviated month and relative units. A date string that does not parse is shown as it
        // is, and an empty or missing date hides the view.
        if (item.date != null && item.date.length() > 0) {
            Date savedDate = DateParser.parse(item.date);
            Date today = new Date();
            if (savedDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(savedDate
                        .getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        String nav = "";
        if (trackIndex != -1 && playlist != null) {
            // The counter is 1-based. For example, index 0 in a 12-item playlist passes 1 and 12
            // to the x_of_y string.
            nav = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(nav);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description text. An empty one is shown as empty.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistNames = (TextView) findViewById(R.id.artist_text);
        // The heading, divider line and names are shown or hidden together, depending on a
        // non-empty artist.
        boolean showArtist = item.artist != null && item.artist.length() > 0;
        if (showArtist) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistNames != null) {
                String artistName = item.artist;
                artistNames.setText(artistName);
                artistNames.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistNames != null)
                artistNames.setVisibility(View.GONE);
        }

        refreshCacheState(item.uri);
        // Check here because cache service callback may not have been called
        CacheItem.CacheState state = getCacheState(item.uri);
        // The cache state is read directly here instead of waiting for a broadcast. Any state
        // other than DOWNLOADING hides a progress bar left over from a previous track.
        if (state != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Duration from the feed, in seconds
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Restore progress from the cache. The bar is reset first, since only positive saved
        // positions are applied and a new episode must not keep the previous one's position.
        resetProgress();
        restoreSavedProgress(item.uri);

        // Show/hide Goto current track
        updateGotoItem();
        updateMenuItems();
        // Runs last so the live service state overrides the saved progress restored above.
        syncWithService();

        // Analytics - record event
        getActivityTitleForAnalytics();
        // The event category includes the activity name looked up with analyticsId, and the label
        // is the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
    }

    /**
     * NONE stands in for "unknown" while the cache is unbound. resolveCacheState treats NONE the
     * same way.
     */
    private CacheItem.CacheState getCacheState(String url) {
        return audioCacheService != null ? audioCacheService.getState(url) : CacheItem.CacheState.NONE;
    }

    /**
     * Applies the service's current state to the views, like the STATE_CHANGED handler does, but
     * without waiting for a broadcast. When the service is not on this track, it only sets the
     * play button and stops blinking. Stopped also restores the saved progress after the reset.
     */
    private void syncWithService() {
        AudioService service = audioService;
        if (service != null) {
            boolean ourTrack = isCurrentPlaying();
            setPlayPauseVisible(service.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlink();
                return;
            }

            AudioService.PlaybackState state = service.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                restoreSavedProgress(getCurrentFile());
                stopBlink();
                setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Buffering
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Check if preparation is for stream or cache play
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * An argument of -1 means "use the theme": the toolbar_theme attribute is resolved and its
     * colour becomes the accent. If the attribute does not resolve, the accent keeps its previous
     * value. The parameter hides the toolbarColor field, which this method leaves unchanged.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            // Use default
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, resId));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(accentColor);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null)
            track.setTextColor(accentColor);
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null)
            date.setTextColor(accentColor);
    }

    /**
     * The body colour goes to the control and header backgrounds, and the title colour becomes the
     * accent through applyToolbarColor. A title colour of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // A body color of -1 leaves the backgrounds unchanged
        if (bodyColor != -1) {
            toolbarColor = bodyColor;

            // Both containers are cast to LinearLayout, so the layouts must use that type for
            // these ids.
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linLayout != null) {
                linLayout.setBackgroundColor(toolbarColor);
            }
            linLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linLayout != null) {
                linLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * finish runs before the default back handling, so the activity closes even when the base
     * class would do something else on back.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the controls into their stub, wires the buttons and registers them for the context
     * menu, then looks up the analytics id and restores the saved track index. Binding and
     * receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30070_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root id from their own layout.
            // If the stub cannot inflate, it is hidden.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long-pressing the play button, the pause button or their container opens the context
            // menu built in onCreateContextMenu.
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

        // Get analytics Id
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this,
                    "com.mivorio.dev5592.app130677.Podcast30070");
        }

        // Resume UI state
        if (savedInstanceState != null) {
            // The index comes from the "Track" key that onSaveInstanceState writes.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The launching intent uses the plain "TRACK_INDEX" key, unlike the namespaced
                // extras sent to the service.
                int trackPosition = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast30070_PlaylistManager.getCurrentPlaylist();
                showTrack(trackPosition);
            }
        }

        // ad view
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme accent at once. onToolbarSwatchReady may replace it later with a
        // colour from the toolbar swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30070_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Reuses this screen for a new episode. The playlist is replaced only when the manager has
     * one, and the track changes only when the intent names an index other than -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast30070_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                this.playlist = pl;
            }
            int trackPosition = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackPosition != -1)
                showTrack(trackPosition);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Keeps references to the four items that updateMenuItems and onPrepareOptionsMenu show and
     * hide. Share handling depends on shareEnabled, and the base class gets the inflater and menu
     * with a true flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Apply share settings
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Skips ids already present, so the same entry is never added to the menu twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleInResources) {
        // Ensure menu item is not already present
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, titleInResources);
    }

    /**
     * Builds the context menu only when both the cache service and a playlist exist. Remote items
     * that are not cached get download, cancel, stream, pause and stop entries depending on their
     * cache state. Other items get play, pause and stop. Rewind and delete are checked for every
     * item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Determine which menu items should be available
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
                // Ids 11 and 12, download-and-play and plain download, need allowDownload and a
                // state that canDownload accepts.
                if (allowDownload && canDownload(getCurrentFile())) {
                    final int menuDownloadAndPlayId = 11;
                    addMenuItem(menu, menuDownloadAndPlayId, R.string.audio_context_menu_download_and_play);
                    final int menuDownloadId = 12;
                    addMenuItem(menu, menuDownloadId, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    final int menuCancelDownloadId = 13;
                    addMenuItem(menu, menuCancelDownloadId, R.string.audio_context_menu_cancel_download);
                }
                // Play / Stream
                String currentFile = getCurrentFile();
                AudioCacheService cache = audioCacheService;
                boolean enable = false;
                if (cache != null) {
                    CacheItem.CacheState state = cache.getState(currentFile);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    enable = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING
                            && state != CacheItem.CacheState.PAUSED;
                }
                if (enable) {
                    final int menuStreamId = 14;
                    addMenuItem(menu, menuStreamId, R.string.audio_context_menu_stream);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    final int menuPauseId = 16;
                    addMenuItem(menu, menuPauseId, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    final int menuStopId = 17;
                    addMenuItem(menu, menuStopId, R.string.audio_context_menu_stop);
                }
            } else {
                // Always support play, pause and stop
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        final int menuPlayId = 15;
                        addMenuItem(menu, menuPlayId, R.string.audio_context_menu_play);
                    }
                } else {
                    // With the service bound, Play appears unless this track is playing. Pause
                    // appears only while it plays, and Stop while it plays or is paused.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        final int menuPlayId = 15;
                        addMenuItem(menu, menuPlayId, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        final int menuPauseId = 16;
                        addMenuItem(menu, menuPauseId, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        final int menuStopId = 17;
                        addMenuItem(menu, menuStopId, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind depends on the seekBar field, which stays null after onStop until something
            // looks the bar up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                final int menuRewindId = 18;
                addMenuItem(menu, menuRewindId, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the displayed file is cached, whatever its source.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                final int menuDeleteId = 19;
                addMenuItem(menu, menuDeleteId, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The ids here match those added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code for each request keeps the auto-play PendingIntent
                        // distinct from earlier ones, which would otherwise be reused or replaced
                        // by the platform.
                        int autoPlayId = RequestCodes.next();
                        final PendingIntent autoPlayIntent = Podcast30070.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, autoPlayId);
                        AudioCacheService audioCache = audioCacheService;
                        if (audioCache != null) {
                            // With the cache bound the download is started directly. Otherwise the
                            // same request goes as a DOWNLOAD action intent with AUTOPLAY true and
                            // the PendingIntent attached.
                            audioCache.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(download);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast30070");
                        return true;
                    }
                }
                // True is returned even when nothing was started, so the selection is always
                // counted as handled.
                return true;
            }
            case 12: {
                // Download
                AudioCacheService audioCache = audioCacheService;
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    Intent download = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            }
            // Cancel does nothing while the cache is unbound, because there is no intent fallback
            // for it.
            case 13: {
                AudioCacheService audioCache = audioCacheService;
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFile());
                return true;
            }
            case 14: {
                // Stream
                playEpisode(PlayerType.STREAM);
                // Record event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30070");
                return true;
            }
            case 15: {
                // Play
                playEpisode(playbackMode);
                // Record event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30070");
                return true;
            }
            case 16: {
                // Pause
                if (isCurrentPlaying())
                    pausePlayback();
                return true;
            }
            case 17: {
                // Stop
                if (isPlaylistActive()) {
                    Intent stop = new Intent(
                            "com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(stop);
                }
                // Do not record stops
                return true;
            }
            // Rewind seeks the service's current track to 0 and saves 0 for the playlist's current
            // item, which may not be the displayed one. The displayed bar resets only when the
            // service is on this track. isPlaylistActive guarantees the service is bound.
            case 18: {
                // Rewind
                if (isPlaylistActive()) {
                    // Set pos in the service
                    audioService.seekTo(0);
                    // Save position in the cache
                    AudioCacheService audioCache = audioCacheService;
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                // Delete
                AudioCacheService audioCache = audioCacheService;
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    Intent delete = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(delete);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The goto item is shown when the service holds this playlist and its current index is set and
     * differs from the displayed track. The download, cancel and delete items are then derived
     * again from the cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int playTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrent && playTrackIndex != -1 && playTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, the cancel item here also shows for QUEUED files, and the delete
        // item depends only on whether the file is cached.
        if (allowDownload && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isFileFromService = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null)
                downloadItem.setVisible(isFileFromService && canDownload(currentFile));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isFileFromService && isQueuedOrDownloading(currentFile));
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
     * Handles the options menu. The download, cancel, delete, stop and rewind entries repeat the
     * context-menu logic, and goto, share and preferences are handled here only.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.cancel_download: {
                AudioCacheService audioCache = audioCacheService;
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.download: {
                AudioCacheService audioCache = audioCacheService;
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    Intent download = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    download.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            }
            case R.id.delete: {
                AudioCacheService audioCache = audioCacheService;
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    Intent delete = new Intent(
                            "com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(delete);
                }
                return true;
            }
            // Goto shows the playlist's current index. When there is no current track or no
            // playlist, a toast explains why nothing changed.
            case R.id.goto_current_track: {
                String message = "";
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stop = new Intent(
                            "com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(stop);
                }
                // Do not record stop events
                return true;
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Set pos in the service
                    audioService.seekTo(0);
                    // Save position in the cache
                    AudioCacheService audioCache = audioCacheService;
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.setProgress(audioItem.uri, 0);
                    }
                    // Set pos on the seek bar
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // The share text is the episode title, then optional details in brackets, then the
            // URI. For example, title "Ep 5" with artist "A", no album and a parsable date gives
            // "Ep 5 (A, <date>) <uri>". Without a playlist the activity title is shared instead.
            case R.id.share: {
                AudioItem audioItem = null;
                String url = "";
                String title = getTitle().toString();
                // Currently selected track (if any)
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String sharedItem = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null
                                && artist.length() > 0;
                        boolean hasAlbum = album != null
                                && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            sharedItem += " (";
                            if (hasArtist) {
                                sharedItem += artist;
                                if (hasAlbum)
                                    sharedItem += ", " + album;
                                if (hasDate) {
                                    Date dateObj = DateParser
                                            .parse(date);
                                    if (dateObj != null) {
                                        sharedItem += ", "
                                                + DateUtils.formatDateTime(this,
                                                dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                sharedItem += album;
                                if (hasDate) {
                                    Date dateObj = DateParser
                                            .parse(date);
                                    if (dateObj != null) {
                                        sharedItem += ", "
                                                + DateUtils.formatDateTime(this,
                                                dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    sharedItem += DateUtils
                                            .formatDateTime(
                                                    this,
                                                    dateObj.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            sharedItem += ")";
                        }
                        sharedItem += " ";
                        sharedItem += audioItem.uri;
                        url = sharedItem;
                    }
                    // With a playlist but no item at the index, the shared text becomes "" instead
                    // of the activity title.
                    title = url;
                }

                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND intent, without a chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(
                        R.string.listening_to, title));
                startActivity(share);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the playlist if missing, shows the saved or requested track, reads the play-mode
     * preference, binds both services, registers the three receivers, and refreshes the seek bar.
     * Each bind and each registration is skipped when it is already in place, so a repeated
     * onStart does not duplicate them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast30070_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                // Get info about current episode from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int trackPosition = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackPosition != -1)
                        showTrack(trackPosition);
                }
            }
        }

        // Save some settings to apply rules for play event
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. It gets started when playback begins
        // in startAudioIntent, so merely viewing an episode does not start playback.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Bind to the audio service without starting it
            Intent pendingIntent = new Intent(
                    "com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            pendingIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(pendingIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // Start the cache service and bind to it
            Intent pendingIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds.
            startService(pendingIntent);

            bindService(pendingIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Make sure cache file is set
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Runs only when onStart repeats while the cache connection is still bound. It makes
            // sure the same two cache files as in cacheConnection are selected.
            audioCacheService.loadCacheFileIfNotMarked("Podcast30070_cache.dat");
        }

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // the field back to null, so registrations never pile up.
        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            receiverFilter
                    .addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, receiverFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            receiverFilter
                    .addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcast.registerReceiver(fileDownloaderReceiver, receiverFilter);
        }

        // Update cache progress
        if (audioCacheReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcast.registerReceiver(audioCacheReceiver, receiverFilter);
        }

        // Update seek bar and flag to indicate if view should be
        // paused/playing
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the blink timer so its runnable no longer touches the time view once the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the cache while the service reference is still held, then unbinds even when a bind was
     * only requested, and resets the flags so the next onStart binds again. After that the
     * receivers are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Release view references; they are looked up again when needed
        statusText = null;
        // Clearing seekBar also ends any progressUpdater chain at its next tick, because the
        // runnable checks this field first.
        seekBar = null;
    }
}
