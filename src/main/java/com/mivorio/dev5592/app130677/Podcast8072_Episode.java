/*
 * Shows one episode of a playlist and drives its playback and download through two bound services:
 * AudioService, which plays tracks, and AudioCacheService, which downloads remote files and keeps
 * a state and a saved position for each file. onStart fetches the playlist, loads the track, binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds,
 * unregisters and clears the service references, so every service call first checks its reference
 * for null. The play and pause buttons, the context menu and the options menu become calls on the
 * bound services or intents started at them. The services answer with broadcasts that the
 * receivers turn into status text, seek bar position and menu visibility, and most checks compare
 * trackIndex with the service's current index to decide whether the shown track is the one
 * playing.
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

import com.mivorio.dev5592.app130677.CacheItem.CacheState;

import java.util.Date;

public class Podcast8072_Episode extends MivorioActivity {
    /**
     * Gates the download entries: when false, onPrepareOptionsMenu hides download, cancel and
     * delete, and onCreateContextMenu leaves out the two download items (ids 11 and 12).
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate looks it up from the activity list and loadTrack passes
     * it to AppUtils.getActivityName for the analytics category.
     */
    int themeId = -1;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * May be replaced by the service's own Playlist instance in onServiceConnected, so index
     * changes made by the service are visible here through getCurrentIndex.
     */
    private Playlist playlist;
    /**
     * Index of the item shown on screen, -1 while none is loaded; it is saved under "Track" in
     * onSaveInstanceState and is set only by loadTrack and onCreate.
     */
    private int trackIndex = -1;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar with an icon, false
     * removes it from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Starts as STREAM and is replaced in onStart by PodcastPreferences.getDefaultPlayMode; the
     * play button and context item 15 pass it to startPlayback, while item 14 passes STREAM
     * directly.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * True from bindService until onStop, so onStart does not bind a second time while a
     * connection is pending; onStop unbinds when either this or serviceConnected is set.
     */
    private boolean audioBinding;
    private AudioService audioService;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * On connect, reconciles this activity's playlist with whatever the service already holds
     * before the UI is refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if get() yields null the callback
            // returns early and serviceConnected stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            // Set before updateSeekBar so later calls to startAndBind refresh the seek bar instead
            // of binding again.
            serviceConnected = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty playlist, which may be this one or one
                // opened from another screen.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // The service already has a playlist loaded into it
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopts the service's instance so the current index and playback state
                        // the service updates are the ones this activity reads.
                        playlist = audioServicePlaylist;
                    } else {
                        // A different playlist is replaced only when it is idle; while it is
                        // preparing, playing or paused it is left alone so other playback is not
                        // cut off.
                        AudioService.PlaybackState state = audioServicePlaylist.playbackState;
                        if (state != AudioService.PlaybackState.Preparing
                                && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused) {
                            // The service's playlist is idle, so hand it ours
                            audioService.setPlaylist(playlist);
                            // 2 is the same player type value this activity puts in every PLAY
                            // intent and that AudioServiceReceiver tests for.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // The service has no playlist yet - set ours as current
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu because the go-to-track item depends on the service
                // now being known.
                supportInvalidateOptionsMenu();
                // When the shown track is the playlist's current one and the service is paused on
                // that same item, the current time starts blinking as the paused indicator.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentFileItem = playlist.getCurrentItem();
                        if (currentFileItem != null && currentFileItem.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                }
            } else {
                // No playlist of our own, so use the one already loaded in the service
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) { // Only restore an audio playlist
                        // Only hook up the playlist if it belongs to this activity
                        String myClassName = getClass().getName();
                        // The contains test also accepts a stored class name that is only part of
                        // this class's name, for example its package prefix.
                        if (myClassName.equals(audioServicePlaylist.activityClassName) ||
                                myClassName.contains(audioServicePlaylist.activityClassName)) {
                            playlist = audioServicePlaylist;
                            // Shows the service's current track, which also runs syncWithService
                            // so the buttons match the service.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioBinding is left true here, so onStart will not bind again until onStop has
            // reset both flags.
            serviceConnected = false;
            audioService = null;
        }
    };
    private boolean serviceConnected;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * On connect, marks the cache files this screen uses and shows the cache state and saved
     * position of the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set before the null check, so onStop unbinds even when the reference
            // came back empty.
            cacheBound = true;
            if (audioCacheService != null) {
                // The same two cache file names are set again in onStart when already bound, and
                // AudioCacheServiceReceiver refreshes the menu when either one reports LOADED.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast8072_cache.dat");
                if (playlist != null) {
                    // getItem may return null, for instance while trackIndex is still -1, in which
                    // case only the menu is refreshed.
                    AudioItem currentTrackFileItem = playlist.getItem(trackIndex);
                    if (currentTrackFileItem != null) {
                        updateCacheStatus(currentTrackFileItem.uri);
                        boolean showingCachedProgress = false;
                        // Use the service's progress if we're playing the current track
                        if (audioService != null) {
                            // If the service is playing this very track, updateSeekBar already
                            // shows its live position, and the cached position would overwrite it
                            // with an older value.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex) showingCachedProgress = true;
                        }
                        if (!showingCachedProgress) {
                            restoreCachedProgress(currentTrackFileItem.uri);
                        }
                    }
                    // Menu visibility depends on the cache state, which is known only now that the
                    // service is bound.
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
    private AudioCacheService audioCacheService;
    private boolean timeBlinkVisible;
    /**
     * Tint for the play and pause icons and the text views until applyToolbarColor replaces it.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * These four are captured in onCreateOptionsMenu and stay null until the options menu is
     * built, so each use checks for null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View fields below are looked up lazily with findViewById on first use; onStop clears
     * statusText and seekBar so they are found again after restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Skips ids already present so repeated adds for the same id cannot duplicate an entry; group
     * and order are both 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its own description, for
     * example DOWNLOADING or ERROR.
     */
    private void showCacheStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Empty text here means an idle or ready file shows no status at all.
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDescription(this));
            }
        }
    }

    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Callers check the result for null and then use the seekBar field directly, relying on this
     * call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state for the file, or lastState
     * if the service is unavailable or reports no state
     *
     * @param filename
     * @param lastState
     */
    private CacheState resolveCacheState(String filename, CacheState lastState) {
        // Example: with state PLAYING passed as the fallback, a file the cache reports as NONE
        // shows PLAYING, while a file reported as DOWNLOADED shows DOWNLOADED.
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(filename);
        }
        if (state != CacheState.NONE) {
            return state;
        } else {
            return lastState;
        }
    }

    /**
     * True when the service holds this playlist, whichever track it is on; the rewind and stop
     * actions need only this much.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlayingPlaylist: the service must also be on the same index that is shown
     * here.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Compares the playlist's own current index with the shown one and does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null)
                && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used to offer cancel in the context menu and options menu; false while the cache service is
     * unbound.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(fromUri);
        return (state == CacheState.QUEUED
                || state == CacheState.DOWNLOADING);
    }

    /**
     * A file is downloadable unless it is queued, downloading, already downloaded or playing;
     * states such as CANCELLED or ERROR count as downloadable, and an unbound cache service gives
     * false.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(fromUri);
        return (state != CacheState.QUEUED
                && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED
                && state != CacheState.PLAYING);
    }

    /**
     * Only DOWNLOADING counts here, not QUEUED; updateMenuItems uses this for the cancel item.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getState(fromUri);
        return (state == CacheState.DOWNLOADING);
    }

    /**
     * Null or empty names are rejected first, so with no track loaded nothing counts as the
     * current file.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUrl());
    }

    /**
     * NONE while the cache service is unbound, the same value resolveCacheState treats as unknown.
     */
    private CacheState getCacheState(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fromUri);
        }
        return CacheState.NONE;
    }

    /**
     * Looks the bar up lazily; a layout without it is tolerated.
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
     * The bar hides itself once progress reaches max, e.g. 50 of 100 is visible and 100 of 100 is
     * gone.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only positive saved positions are applied; zero leaves the bar as it is, which is why
     * loadTrack calls resetProgress first.
     */
    private void restoreCachedProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Returns "" when no playlist or item is loaded; the receivers and isCurrentFile reject that
     * value before comparing.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem currentITem = playlist.getItem(trackIndex);
            if (currentITem != null) {
                return currentITem.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text in place.
     */
    private void updateCacheStatus(String currentUrl) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(currentUrl);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Stores the state, and the player's position if known, for the file in the cache service
     */
    private void saveCacheState(String fromUri, CacheState state) {
        // The position comes from the service only when it is playing the shown track; -1 marks it
        // unknown, and then only the state is stored and the saved position is kept.
        if (fromUri != null && audioCacheService != null && playlist != null) {
            int position;
            if (isCurrentTrackPlaying()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndState(fromUri, position, state);
                return;
            }
            audioCacheService.setState(fromUri, state);
        }
    }

    /**
     * startService keeps the player running after this activity unbinds; binding happens only when
     * not yet connected, and when already connected onServiceConnected will not fire again, so the
     * seek bar is refreshed here.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceConnected) {
            audioBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Recomputes the three download items and invalidates the menu only when one of them changes
     * visibility, avoiding a rebuild on every progress broadcast.
     */
    private void updateMenuItems() {
        boolean needsSort = false;
        boolean hasItems = audioCacheService != null && playlist != null;
        if (hasItems) {
            String currentUrl = getCurrentUrl();
            AudioItem currentFileItem = playlist.getItem(trackIndex);
            // Download actions apply only to remote items that are not yet in the cache.
            boolean isDownloadAllowed = (currentFileItem != null && currentFileItem.isRemote() && !audioCacheService.isDownloaded(currentUrl));
            if (downloadItem != null) {
                boolean wasDownloadVisible = downloadItem.isVisible();
                // Example: a remote item in state ERROR shows download; the same item while
                // DOWNLOADING hides download and shows cancel instead.
                boolean isDownloadVisible = isDownloadAllowed && isDownloadable(currentUrl);
                if (wasDownloadVisible != isDownloadVisible) {
                    downloadItem.setVisible(isDownloadVisible);
                    needsSort = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasCancelDownloadVisible = cancelDownloadItem.isVisible();
                boolean isCancelDownloadVisible = isDownloadAllowed && isDownloading(currentUrl);
                if (wasCancelDownloadVisible != isCancelDownloadVisible) {
                    cancelDownloadItem.setVisible(isCancelDownloadVisible);
                    needsSort = true;
                }
            }
            if (deleteItem != null) {
                boolean wasDeleteVisible = deleteItem.isVisible();
                // Delete is shown for any downloaded file, remote or not.
                boolean isDeleteVisible = (audioCacheService.isDownloaded(getCurrentUrl()));
                if (wasDeleteVisible != isDeleteVisible) {
                    deleteItem.setVisible(isDeleteVisible);
                    needsSort = true;
                }
            }
        } else {
            // With no cache service or playlist, every download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsSort = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsSort = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsSort = true;
            }
        }
        if (needsSort) supportInvalidateOptionsMenu();
    }

    /**
     * Lazily finds the time view; the blinker and stopBlinking use the same field.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Brings the controls in line with the service after a track is loaded; if the service is on
     * another track the shown one is drawn as idle and nothing else is done.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean ourTrack = isCurrentTrackPlaying();
            // The pause button shows only when the service is playing and is on the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && ourTrack);
            if (!ourTrack) {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState currentPlaybackState = audioService.getPlaybackState();
            CacheState cacheState;
            if (currentPlaybackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // A file with no cache state of its own is shown as PLAYING.
                cacheState = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
                showCacheStatus(cacheState);
            } else if (currentPlaybackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheState = CacheState.PAUSED;
                showCacheStatus(cacheState);
            } else if (currentPlaybackState == AudioService.PlaybackState.Stopped) {
                // Unlike onPlaybackStateChanged, a stop here restores the saved position after
                // resetting, so a stopped episode reopens where it was left.
                resetProgress();
                restoreCachedProgress(getCurrentUrl());
                stopBlinking();
                cacheState = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
                showCacheStatus(cacheState);
            } else if (currentPlaybackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentTrackFileItem = playlist.getItem(trackIndex);
                    // Buffering text is shown only for remote items not yet downloaded, or when
                    // the cache service is unbound and this cannot be known.
                    if (currentTrackFileItem != null && currentTrackFileItem.isRemote() &&
                            (audioCacheService == null || !audioCacheService.isDownloaded(currentTrackFileItem.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Updates the controls for a playback state reported by the audio service
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
        // Called by AudioServiceReceiver only after it has matched the broadcast to the shown
        // track, so the buttons follow the state directly.
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
        CacheState cacheState;
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            cacheState = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
            showCacheStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            cacheState = CacheState.PAUSED;
            showCacheStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // A stop resets to 0:00 without restoring the saved position, unlike syncWithService.
            resetProgress();
            stopBlinking();
            cacheState = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
            showCacheStatus(cacheState);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentTrackFileItem = playlist.getItem(trackIndex);
                if (currentTrackFileItem != null && currentTrackFileItem.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isDownloaded(currentTrackFileItem.uri))) {
                    showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Sets both the bar and the time text to zero; callers such as loadTrack then restore a saved
     * position over it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update the seekbar/progress bar using the current track
     */
    private void updateSeekBar() {
        // Looked up again on every call rather than lazily, so it is found after onStop cleared
        // it; the whole body needs a connected service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean scrolledToCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == trackIndex));
            // With the service prepared on the shown track, the bar uses the service's duration
            // and position; otherwise it falls back to the position saved in the cache.
            if (audioService.isPrepared() && scrolledToCurrentTrack) {
                // Max and progress are in milliseconds; loadTrack uses the same unit when it sets
                // max from a duration in seconds.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                String time = "0:00";
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = TimeFormatter.formatMillis(duration);
                }
                setTotalTimeText(totalTime);

                // While playing, progressUpdater takes over and reposts itself each second until
                // playback stops.
                if (audioService.isPlaying()) {
                    // start updating progress bar every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Fallback when the service is not on this track: the cache's saved position, or
                // zero when the cache or item is missing.
                AudioItem currentITem = null;
                if (playlist != null) {
                    currentITem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentITem != null) {
                    int progress = audioCacheService.getProgress(currentITem.uri);
                    String time = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is set again on each refresh; it reads the fields at event time, so it
            // follows later changes to playlist and trackIndex.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Don't change the audio player if we weren't the ones controlling it
                    if (fromUser && audioService != null) {
                        // Only user drags move the player, and only when the service holds this
                        // playlist at this index; otherwise the drag just changes the position
                        // that the next play will start from.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        // The dragged position is saved in the cache even when nothing is playing,
                        // so restoreCachedProgress brings it back later.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Show the pause button only if the current track is playing
            boolean isPlayingCurrentFile = audioService.isPlaying() && scrolledToCurrentTrack;
            // Uses the same scrolled-to-track test as above, so a track playing elsewhere in the
            // playlist still shows play here.
            updatePlayPauseButtons(isPlayingCurrentFile);
        }
    }

    /**
     * <p>Shows either the play or the pause button and routes
     * clicks on the button area accordingly</p>
     *
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The buttons area swaps its click listener with the state: while playing a tap pauses,
        // otherwise a tap starts playback.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            final View.OnClickListener listener = (playing) ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }
        // Exactly one of the two buttons is visible, chosen by playing.
        if (playButton != null) {
            // If it's currently playing, hide the play button.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            // If it's not playing, hide the pause button.
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a valid trackIndex; pushes this playlist into the service, then plays local or asset
     * items directly, and for remote items either plays the cached copy, streams it, or starts a
     * download, depending on the cache and playerType.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentITem = playlist.getItem(trackIndex);
            if (currentITem != null) {
                if (currentITem.isLocalFile() ||
                        currentITem.isAsset()) {
                    // Local items are played directly
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // The PLAY intent carries the track index, player type 2 and the seek
                    // position; the same three extras are built in each playing branch below.
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    // Playback starts from the seek bar's position, so a drag before pressing play
                    // sets the starting point; that position is also stored in the cache.
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentITem.uri, seekPosition);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startAndBind(serviceIntent);
                } else if (!currentITem.isLiveStream() &&
                        currentITem.isRemote()) {
                    if (audioCacheService != null) {
                        String fromUri = currentITem.uri;
                        boolean cached = audioCacheService.isDownloaded(currentITem.uri);
                        if (cached) {
                            // The file is already downloaded, so play it
                            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(currentITem.uri, seekPosition);
                            // If the service is already streaming this same file, the status says
                            // STREAMING rather than PLAYING.
                            boolean isStreaming = false;
                            if (audioService != null) {
                                AudioItem audioServiceCurrentFile = audioService.getCurrentItem();
                                boolean isCurrentFile = isCurrentFile(audioServiceCurrentFile.uri);
                                isStreaming = isCurrentFile && audioService.isStreaming();
                            }
                            CacheState cacheState = (isStreaming) ?
                                    CacheState.STREAMING : CacheState.PLAYING;
                            showCacheStatus(cacheState);
                            startAndBind(serviceIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            // Stream it instead of downloading
                            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(currentITem.uri, seekPosition);
                            boolean isPlayingLocal = false;
                            if (audioService != null) {
                                AudioItem audioServiceCurrentFile = audioService.getCurrentItem();
                                boolean isCurrentFile = isCurrentFile(audioServiceCurrentFile.uri);
                                // If the service is already playing this file from a local copy
                                // the status says PLAYING, otherwise STREAMING.
                                isPlayingLocal = isCurrentFile && audioService.isPlayingLocalFile();
                            }
                            CacheState cacheState = (isPlayingLocal) ?
                                    CacheState.PLAYING : CacheState.STREAMING;
                            showCacheStatus(cacheState);
                            startAndBind(serviceIntent);
                        } else if (isDownloadable(fromUri)) {
                            // Start a download that plays the file when it's finished
                            if (fromUri != null && fromUri.length() > 0) {
                                // External storage is checked before any request reaches the cache
                                // service; each failure is reported by a toast.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(currentITem.uri, getSeekPosition());
                                    boolean result = audioCacheService.download(fromUri, true);
                                    if (!result) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote playback needs the cache service to know whether a local copy
                        // exists, so without it only an error is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * 0 when the seek bar is missing, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * The blinker toggles currentTimeText between visible and invisible; it is started for the
     * paused state.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only once the time view has been found, and makes it visible again so a stop mid-blink
     * does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the status text, download progress and menu items
     * from the file downloader's broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receives file downloader broadcasts and acts only on those whose FROM_URI is the shown
         * track's uri, ignoring downloads of other episodes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // With a known total it shows "x of y" text and the progress bar; when the
                    // total is 0 (unknown length) it shows only the bytes received so far.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(message);
                        // Both byte counts go through TimeFormatter.toProgressUnits before
                        // reaching the int-based ProgressBar.
                        showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                                TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        String message = TimeFormatter.formatBytes(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusText(message);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download clears its progress and gives the menu its download item
                // back.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast is shown inside the error_message
                    // text; otherwise the generic ERROR description is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        showStatusText(message);
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    // The progress bar is hidden on error so a half-full bar is not left on
                    // screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * <p>Monitors the state of the {@link AudioCacheService} and
     * the downloads it initiates, updating the status text and menu items.</p>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache service broadcasts; apart from LOADED, which is matched on cache file
         * names, each branch acts only when the broadcast names the shown track's uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this activity marks in onServiceConnected and onStart
                // cause a menu refresh.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast8072_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                // A download of the shown file has started, so download turns into cancel in the
                // menu.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Hides the download file progress, refreshes the menu
                    hideDownloadProgress();
                    updateMenuItems();
                    // Shows DOWNLOADED and stores it, with the player's position when the shown
                    // track is playing.
                    showCacheStatus(CacheState.DOWNLOADED);
                    saveCacheState(fromUri, CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Handled the same as a finished download, because the file is already local.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    saveCacheState(fromUri, CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Shows the deleted notice now and puts the normal status back 4500 ms later.
                    showStatusText(context.getString(R.string.status_deleted));
                    // After a few seconds we'll go back to the normal status text
                    if (handler != null) {
                        // handler is created with the activity, so this runnable may run after
                        // onStop; the services are then null and only the menu refresh takes
                        // effect.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Player state takes precedence over cache state: playing or
                                // paused is shown as such, and any other case falls back to the
                                // cache's state for the file.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                }
                                // Hides delete and offers download again now that the file is
                                // gone.
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast also confirms the deletion after the status text has been
                    // restored.
                    Toast.makeText(Podcast8072_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        showStatusText(message);
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file under the FILE extra rather than FROM_URI.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (status != null) {
                        // The status must be the name of a CacheState constant; valueOf throws for
                        // anything else.
                        CacheState cacheState = CacheState.valueOf(status);
                        showCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Updates the UI when the audio state changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives player broadcasts: playback state, position, track changes and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");
                // The broadcast counts for this screen only when its player type is 2, the
                // playlist's current index is the shown track, and the broadcast's item is that
                // same current item.
                boolean playlistIsValid = (playerType == 2) && (playlist != null)
                        && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
                        && (currentItem.isSameAs(playlist.getCurrentItem()));
                if (playlistIsValid) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // When playback starts, the go-to-track item is refreshed, since the current
                    // track may now differ from the one shown.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The broadcast is about another track, so show this one as idle
                    resetProgress();
                    // A broadcast about another track shows this one as idle: position reset, play
                    // button shown, blinking stopped.
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions for other files are ignored; for the shown file the bar moves and the
                // position is also saved in the cache for later restore.
                boolean isCurrentFile = isCurrentFile(filename);
                if (isCurrentFile) {
                    int position = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now-playing text
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when the service holds this playlist;
                // loadTrack ignores an index with no item, such as the -1 default.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingPlaylist()) loadTrack(newTrackIndex);
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // Errors are shown only while a player is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Starts the shown track with the preferred mode and logs a play event for analytics.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Use the user's preferred player type
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast8072");
        }
    }

    /**
     * Pauses only through pausePlayback, which checks that the shown track is the one loaded in
     * the player.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Pause currently playing audio and mark the file as paused in the cache service
     */
    private void pausePlayback() {
        // Only pause if the player has this track loaded
        if (audioService != null && playlist != null) {
            // Only pauses when the service holds this playlist on the shown index, so a pause tap
            // cannot stop a different episode.
            boolean scrolledToCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.currentTrackIndex == trackIndex);
            if (scrolledToCurrentTrack) {
                // PAUSED is recorded in the cache before the PAUSE intent is sent; the buttons
                // change later, when the STATE_CHANGED broadcast arrives.
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
                }
                Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Shown when the service holds this playlist and the playlist's current track differs from the
     * one on screen, e.g. showing 2 while 5 plays; the menu is rebuilt only on a change.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean wasVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1
                    && isPlayingPlaylist() && !isCurrentTrack();
            if (wasVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing if the index has no item; otherwise sets trackIndex, fills title, position,
     * date, description and artist, then refreshes status, progress, menus and service state in
     * that order.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem currentFileItem = playlist.getItem(index);
            if (currentFileItem != null) {
                this.trackIndex = index;
                String title = currentFileItem.title;
                String description = currentFileItem.description;
                String formattedDate = "";
                // A parsable date is shown relative to now, abbreviated and at minute resolution;
                // an unparsable one is shown as the raw string, and a missing one hides the date
                // row.
                if (currentFileItem.date != null && currentFileItem.date.length() > 0) {
                    Date date = DateParser.parse(currentFileItem.date);
                    Date today = new Date();
                    if (date != null) {
                        formattedDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH
                                        | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        formattedDate = currentFileItem.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackIndexText = "";
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based, e.g. index 0 of a 12-item playlist gives 1
                    // and 12 to the x_of_y string.
                    trackIndexText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackIndexText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(formattedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    if (description == null) {
                        descriptionText.setText(getString(R.string.no_description));
                    } else {
                        descriptionText.setText(description);
                    }
                }
                // The artist row is only shown when an artist value is set
                String attributes = currentFileItem.artist;
                TextView artistText = (TextView) findViewById(R.id.artist_heading);
                View artistLineText = findViewById(R.id.artist_line);
                TextView artistValueText = (TextView) findViewById(R.id.artist_text);
                // Heading, divider and value of the artist row are shown or hidden together.
                if (attributes != null && attributes.length() > 0) {
                    if (artistText != null) {
                        artistText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.VISIBLE);
                    }
                    if (artistValueText != null) {
                        artistValueText.setText(attributes);
                        artistValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.GONE);
                    }
                    if (artistValueText != null) {
                        artistValueText.setVisibility(View.GONE);
                    }
                }
                // Shows the cache status first so the later syncWithService can replace it with a
                // player state.
                updateCacheStatus(currentFileItem.uri);
                // Unless the file is actively downloading,
                // Make sure the progress is hidden
                CacheState cacheState = getCacheState(currentFileItem.uri);
                // A download still running for this file keeps its progress bar; any other state
                // hides it.
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item's duration is in seconds while the bar works in milliseconds, e.g. 90 s
                // gives a max of 90000.
                if (currentFileItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(currentFileItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentFileItem.duration * 1000);
                    }
                }
                // Resets to 0:00 and then applies the saved position if there is one, so a new
                // track never shows the previous track's time.
                resetProgress();
                restoreCachedProgress(currentFileItem.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // Runs last so the live player state overrides the cached status and position set
                // above.
                syncWithService();
                getActivityTitleForAnalytics();
                // The analytics category includes the activity name resolved from themeId.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")",
                        "Show Track", title);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether this activity's parent can be navigated to, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast8072_activity_title);
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handles back.
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 match those added in onCreateContextMenu; cases that break fall through to the
     * play analytics event after the switch, and the rest return at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem currentFileItem = playlist.getItem(trackIndex);
                    if (currentFileItem != null) {
                        // A fresh request code per download keeps this pending intent from
                        // replacing earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast8072.buildPlayPendingIntent(this, playlist, trackIndex, currentFileItem.title, requestCode);
                        // When bound, the download with autoplay is asked for directly; otherwise
                        // a DOWNLOAD intent with the same uri, autoplay flag and pending intent
                        // starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUrl(),
                                    false, true, autoplayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                // Same bound-or-intent pattern as above, without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Forces streaming regardless of the preferred mode.
            case 14: // stream
                startPlayback(PlayerType.STREAM);
                break;
            case 15: // play
                startPlayback(playbackMode);
                break;
            case 16: // pause
                // Pausing is offered for the shown track only, matching the check in
                // pausePlayback.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop applies whenever the service holds this playlist, even if it plays another
                // of its tracks.
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                // Seeks the player to 0 and saves 0 for the playlist's current item; the on-screen
                // bar is reset only when the shown track is the one playing.
                if (isPlayingPlaylist()) {
                    // Seek back to the beginning
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentFileItem = playlist.getCurrentItem();
                        if (currentFileItem != null) {
                            audioCacheService.setProgress(currentFileItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast8072");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts are used for every receiver registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast8072_activity_title);
        // The stub is replaced by the episode_controls layout; NO_ID keeps the inflated layout's
        // own id.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.episode_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlContainer = controlStub.inflate();
            if (controlContainer == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Both buttons also open the context menu on long press.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Only resolved once; a value kept on the instance is reused.
        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast8072");
        }
        // The saved track index is restored here, but the playlist is fetched in onStart, which
        // then loads the track.
        if (savedInstanceState != null) {
            // Restore our state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }

        }
        // With a playlist but no track, the start intent's TRACK_INDEX extra picks the track.
        if (playlist != null && trackIndex == -1) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int startTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast8072_PlaylistManager.getLoadedPlaylist();
                loadTrack(startTrackIndex);
            }
        }
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means no toolbar color yet, so the tint comes from the toolbar theme until
        // onToolbarSwatchReady passes a real color.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is built only when the cache service is bound and a playlist is loaded, since
        // every entry depends on the file's cache state.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // First case: a remote item not yet downloaded offers download, cancel and stream;
            // local or downloaded items fall to the play branches below.
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl())) {
                // Download and download-and-play need downloads enabled and a state that allows a
                // new download.
                if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered while queued or downloading.
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // stream isn't available if it's playing locally
                String fromUri = getCurrentUrl();
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                boolean isStreamable = audioCacheService != null;
                if (isStreamable) {
                    CacheState cacheState = audioCacheService.getState(fromUri);
                    isStreamable = (cacheState != CacheState.STREAMING
                            && cacheState != CacheState.DOWNLOADING
                            && cacheState != CacheState.DOWNLOADED
                            && cacheState != CacheState.PLAYING
                            && cacheState != CacheState.PAUSED);
                }
                if (isStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause and stop appear only when the player is on the shown track.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the bar is past the start, whatever the source.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any file the cache holds.
            if (audioCacheService.isDownloaded(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The item references are kept for updateMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is pinned to the toolbar with a share icon, or removed when sharing is
        // off.
        if (showShareItem) {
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

        // Passes the inflater on, and true for the last argument of this MivorioActivity overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the same banner as onCreate once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker so its runnable no longer touches the time view.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Reused for a new episode: the new intent becomes the activity's intent, the manager's
     * playlist replaces ours if one is loaded, and a given TRACK_INDEX is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored so later getIntent calls in onStart read the new extras.
            setIntent(intent);
            Playlist incomingPlaylist = Podcast8072_PlaylistManager.getLoadedPlaylist();
            if (incomingPlaylist != null) {
                playlist = incomingPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Cases that break build an intent that is started after the switch; the others finish
            // their work and return.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same rewind as context item 18.
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    // Seek back to the beginning
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentFileItem = playlist.getCurrentItem();
                        if (currentFileItem != null) {
                            audioCacheService.setProgress(currentFileItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts; e.g. only an
            // album "B" gives "title (B) uri", and no attributes give "title uri".
            case R.id.share: {
                String shareText = "";
                String item_title = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        // An attribute counts as present only when non-null and non-empty.
                        boolean hasArtistAttribute = (artist != null && artist.length() > 0);
                        boolean hasAlbumAttribute = (album != null && album.length() > 0);
                        boolean hasDateAttribute = (date != null && date.length() > 0);
                        if (hasArtistAttribute || hasAlbumAttribute || hasDateAttribute) {
                            name = name + " (";
                            if (hasArtistAttribute) {
                                name = name + artist;
                                if (hasAlbumAttribute) {
                                    name = name + ", " + album;
                                }
                                if (hasDateAttribute) {
                                    // The date is added only when it parses; it is formatted as an
                                    // abbreviated date.
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        name = name + ", " + DateUtils.formatDateTime(Podcast8072_Episode.this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumAttribute) {
                                name = name + album;
                                if (hasDateAttribute) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        name = name + ", " + DateUtils.formatDateTime(Podcast8072_Episode.this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateAttribute) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    name = name + DateUtils.formatDateTime(Podcast8072_Episode.this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name = name + ")";
                        }
                        name = name + " ";
                        shareText = name + audioItem.uri;
                    }
                    // With a playlist, the share text replaces the activity title; it stays empty
                    // when no item is shown.
                    item_title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, item_title));
                break;
            }
            // Shows the playlist's current track; -1 means nothing is current, and a missing
            // playlist gets its own message.
            case R.id.goto_current_track: {
                int errorStringId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    errorStringId = R.string.no_current_track;
                } else {
                    errorStringId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Same bound-or-intent pattern as context item 12.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            // Cancel only works through the bound service; without it nothing happens.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                return true;
            // Stop is sent when the service holds this playlist, as in context item 17.
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track shows when the service holds this playlist and its current track is set and
        // differs from the shown one, e.g. showing 3 while 7 is current.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlayingPlaylist && (currentTrack != -1 && currentTrack != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Recomputed each time the menu is prepared; unlike updateMenuItems, cancel here also
        // covers queued files.
        if(downloadsEnabled) {
            boolean hasItems = audioCacheService != null && playlist != null;
            if (hasItems) {
                String currentUrl = getCurrentUrl();
                AudioItem currentFileItem = playlist.getItem(trackIndex);
                boolean isDownloadAllowed = (currentFileItem != null && currentFileItem.isRemote() && !audioCacheService.isDownloaded(currentUrl));
                if (downloadItem != null) {
                    boolean isDownloadVisible = isDownloadAllowed && isDownloadable(currentUrl);
                    downloadItem.setVisible(isDownloadVisible);
                }
                if (cancelDownloadItem != null) {
                    boolean isCancelDownloadVisible = isDownloadAllowed && isQueuedOrDownloading(currentUrl);
                    cancelDownloadItem.setVisible(isCancelDownloadVisible);
                }
                if (deleteItem != null) {
                    boolean isDeleteVisible = (audioCacheService.isDownloaded(getCurrentUrl()));
                    deleteItem.setVisible(isDeleteVisible);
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
        }else{
            // With downloads disabled all three items are hidden regardless of the file's state.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the track index is saved; the playlist itself is fetched from
     * Podcast8072_PlaylistManager again.
     */
    @Override
    public void onSaveInstanceState(Bundle currentState) {
        super.onSaveInstanceState(currentState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        currentState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: playlist and track first so the service callbacks find them, then the mode
     * preference, both bindings, the receivers, and a final seek bar refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Only fetched when none is held, so a playlist adopted from the service is kept.
        if (playlist == null) {
            playlist = Podcast8072_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A restored or earlier trackIndex wins over the start intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // if we were started using an intent
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int startTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (startTrackIndex != -1) {
                        loadTrack(startTrackIndex);
                    }
                }
            }
        }
        // Get the preferred playback mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with a START action; it is started with
        // startService when playback begins in startAndBind.
        if (!serviceConnected && !audioBinding) {
            audioBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound; BIND_IMPORTANT asks the system to treat it
        // as important to this client.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound: mark the cache files in use again
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Already bound from an earlier start: the two cache files are marked again, as in
            // onServiceConnected.
            audioCacheService.loadCacheFileIfNotMarked("Podcast8072_cache.dat");
        }
        // Receivers are created and registered once per start; onStop unregisters them and sets
        // them to null.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // On a fresh start audioService is still null, so this does nothing and the refresh comes
        // from onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Unbinds even if the connection never completed, then clears the flags so the next
        // onStart binds again.
        if (serviceConnected || audioBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBinding = false;
            audioService = null;
        }
        // Same for the cache service.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next use looks these views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // -1 means no primary color; otherwise it fills the control bar and episode header.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
            LinearLayout titleBar = (LinearLayout) findViewById(R.id.episode_header);
            if (titleBar != null) {
                titleBar.setBackgroundColor(toolbarColor);
            }
        }
        // The dark color becomes the tint; a -1 here falls back to the theme color.
        applyToolbarColor(primaryDark);
    }

    private void applyToolbarColor(int color) {
        // With -1, the tint comes from the toolbar theme's color when the attribute resolves, and
        // otherwise the previous tint stays.
        if (color == -1) {
            // Fall back to a tint derived from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTextColor = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                tintColor = toolbarTextColor;
            }
        } else {
            tintColor = color;
        }
        // The play and pause icons are tinted with SRC_IN, so their shapes take the tint color.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same names; the cached field references are not
        // changed.
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Sets the layout that onCreate's findViewById calls rely on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // restores the status text some time after a file was deleted
    private final Handler handler = new Handler();
    // periodically update the audio seekbar position indicator
    private Runnable progressUpdater = new Runnable() {
        // Tied to updateSeekBar: it refreshes the bar once a second and reposts itself while
        // playing, so a pause or stop ends the loop.
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // Position updates are applied only while the service is playing or paused on the
                // shown track of this playlist.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean scrolledToCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (audioService.currentTrackIndex == trackIndex));
                    if (scrolledToCurrentTrack) {
                        int progress = audioService.getPosition();
                        // A zero or negative position shows 0:00.
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                // call this method again in one second.
                if (audioService.isPlaying()) {
                    // Reposted only while playing; updateSeekBar starts the loop again when
                    // playback resumes.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Set by onToolbarSwatchReady and used for the control bar and header backgrounds.
     */
    private int toolbarColor;

    /**
     * Each tick flips the current time's visibility, making it blink while paused; startBlinking
     * and stopBlinking control it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each change, so ticks alternate between visible and
                // invisible.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
}
