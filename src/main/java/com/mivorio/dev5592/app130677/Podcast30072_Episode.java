/*
 * Shows one podcast episode from a playlist and controls its playback, download and saved
 * position. Playback goes through AudioService and downloads and saved positions through
 * AudioCacheService. Both are bound in onStart and dropped in onStop, and either reference can be
 * null at any moment, so nearly every method checks them first. loadTrack sets trackIndex and
 * redraws the episode. Three local broadcast receivers, syncWithService and handlePlaybackState
 * then keep the buttons, seek bar, status text and menu items in line with both services. The
 * track url from getCurrentFile is the key for every cache call. playTrack chooses between direct
 * play, cached play, streaming and download with autoplay.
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

/**
 * Player type 2 marks a playlist as belonging to this screen. Every PLAY intent, playlist
 * hand-over and STATE_CHANGED check uses that value.
 */
public class Podcast30072_Episode extends MivorioActivity {

    /**
     * Always true, so download actions are never disabled by this flag.
     */
    private static final boolean downloadEnabled = true;

    /**
     * One instance is shared by all instances of this activity; isParentReachable asks it with the
     * key material.
     */
    private static final MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /** Receives state, position and track broadcasts of the audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receives download and cache broadcasts of the audio cache service. */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Handles progress, cancel and error broadcasts from the file downloader. It is null whenever
     * it is not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Index of this podcast's activity, used in analytics labels. */
    int podcastId = -1;

    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through it, so
     * they see only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by cacheServiceConnection and cleared in onStop or on disconnect. While it is null,
     * cache states read as NONE, menu items stay hidden and download or delete requests go out as
     * service intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set once connected and cleared in onStop.
     */
    private boolean cacheBound;

    /**
     * Set when binding starts, so onStart does not bind a second time while the connection is
     * pending.
     */
    private boolean cacheBindRequested;

    /** Playlist of the podcast being shown. */
    private Playlist playlist;

    /**
     * -1 means no track is shown yet.
     */
    private int trackIndex = -1;

    /**
     * Read in onCreateOptionsMenu to decide whether the share item is kept as an always-shown
     * action or removed.
     */
    private boolean shareEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current time text. The blinker flips it
     * after each tick.
     */
    private boolean blinkVisible;

    /**
     * Looked up on first use. updatePlayPauseButtons always shows exactly one of the two buttons.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Container of both buttons. Its click listener is swapped to match the visible button, and it
     * also opens the context menu.
     */
    private View buttonsView;

    /**
     * Replaced in onStart with the value from the preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created along with the activity, so runnables posted to it, such as the delayed status reset
     * after a delete, run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Found on first use by hideDownloadProgress or setDownloadProgress and kept afterwards.
     */
    private ProgressBar downloadProgress;

    /** Menu items. */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;

    /**
     * Cached view lookups. onStop nulls statusText and seekBar so they are found again after a
     * restart; the others are kept.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView statusText;

    /**
     * Code that reads the seekBar field right after calling this relies on the call having filled
     * the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * The cache state takes priority over defaultState. defaultState is used when the state is
     * NONE or the cache service is unbound. For example, a track still DOWNLOADING while playback
     * starts shows DOWNLOADING rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState) {
        // Starting from NONE makes an unbound cache service behave like a file with no cache
        // state, so defaultState is returned.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
            state = audioCacheService.getState(fileName);

        if (state != CacheItem.CacheState.NONE)
            return state;

        return defaultState;
    }

    /**
     * Returns NONE while the cache service is unbound, which callers treat like an unknown file.
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        if (audioCacheService != null)
            return audioCacheService.getState(fileName);

        return CacheItem.CacheState.NONE;
    }

    /**
     * Last primary swatch color. Only onToolbarSwatchReady writes it, and only there is it
     * applied, to the controls and header backgrounds.
     */
    private int toolbarColor;

    /**
     * The default tint until a theme or swatch color is applied.
     */
    private int themeColor = 0xdfffffff;

    /**
     * A color of -1 means the color is taken from the toolbar theme attribute. If that attribute
     * does not resolve, themeColor keeps its previous value. The color tints the play and pause
     * icons through SRC_IN and colors the five text views.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (idx != 0) {
                color = ThemeUtils.extractColor(ThemeUtils.resolveTheme(this, idx));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        // Every view lookup is null-checked, so a layout that lacks one of these views simply
        // skips it.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(themeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary color of -1 means no swatch, and the backgrounds keep their layout color. The
        // text color is still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        // The text color also goes through applyThemeColor, so -1 there takes the color from the
        // toolbar theme.
        applyThemeColor(textColor);
    }

    /**
     * Items are added only when their id is absent, so no entry appears twice when the menu
     * already holds it.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleId);
    }

    /**
     * Plays with the player type read from the preferences in onStart, then logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30072");
        }
    }

    /**
     * Pauses only when the service holds this playlist at the shown index; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Single instances are kept so that updatePlayPauseButtons can swap the container's listener
     * without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * STOPPED and READY clear the status text. Every other state shows its own description.
     */
    private void updateStatus(CacheItem.CacheState status) {
        // Found on first use. Because onStop clears the reference, a restart looks the view up
        // again.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * Shows free text, such as buffering, download progress or an error message, in the same view
     * that updateStatus writes. The next updateStatus call replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Hides the bar but leaves its maximum and progress untouched, so a later setDownloadProgress
     * call starts from fresh values anyway.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is visible only while value is below total. For example, 40 of 100 shows it and 100
     * of 100 hides it.
     */
    private void setDownloadProgress(int value, int total) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null) {
            // The maximum is set first so the new progress is not clamped against the previous
            // maximum.
            downloadProgress.setMax(total);
            downloadProgress.setProgress(value);
            downloadProgress.setVisibility(value < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The seek bar has two sources. When the service is prepared on this playlist and track, it
     * shows the live position and duration. Otherwise it shows the position saved in the cache
     * service for the track's url. The view is looked up again because onStop drops the reference.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing happens until both the view and the audio service exist. The method runs again
        // from onServiceConnected and from startAndBind once playback is requested.
        if (seekBar != null && audioService != null) {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isActiveTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isActiveTrack) {
                // The service's duration in milliseconds replaces the maximum that loadTrack
                // derived from the episode duration.
                seekBar.setMax(audioService.getDuration());
                String currentTimeStr = "0:00";
                int seekPos = audioService.getPosition();
                // A position of 0 or less shows 0:00.
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    currentTimeStr = TimeFormatter.formatMillis(seekPos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTimeStr);

                String totalTimeStr;
                int fileLength = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total time, although the bar maximum
                // above is still taken from it.
                if (fileLength > 0) {
                    totalTimeStr = TimeFormatter.formatMillis(fileLength);
                } else {
                    totalTimeStr = "0:00";
                }
                setTotalTime(totalTimeStr);

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop, which keeps reposting itself
                    // while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When the service is not on this track, the bar shows the saved position for the
                // track's url and keeps the maximum set in loadTrack.
                AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && track != null) {
                    // Saved progress is keyed by the track url, the same key that getCurrentFile
                    // returns.
                    int progress = audioCacheService.getProgress(track.uri);
                    String currentTimeStr = "0:00";
                    if (progress > 0) {
                        currentTimeStr = TimeFormatter.formatMillis(progress);
                        seekBar.setProgress(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeStr);
                } else {
                    // With no cache service or no item at trackIndex, the bar goes back to 0 but
                    // the time text is left as it was.
                    seekBar.setProgress(0);
                }
            }

            // setOnSeekBarChangeListener replaces any earlier listener, so repeated calls to this
            // method do not stack listeners.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. The programmatic setProgress calls from
                    // progressUpdater and the position broadcasts pass fromUser false, so they
                    // never seek the service back.
                    if (fromUser && audioService != null) {
                        boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isActiveTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
                        // The service is moved only when it is on this exact track. The saved
                        // progress below is updated either way, so a later play starts from the
                        // dragged position.
                        if (isActiveTrack)
                            audioService.seekTo(progress);
                        String currentTimeStr = TimeFormatter.formatMillis(progress);
                        setCurrentTime(currentTimeStr);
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
            // The pause button shows only while the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isActiveTrack);
        }
    }

    /**
     * All current-time text goes through here. The blinker and stopBlinking act on
     * currentTimeText, so they only take effect once this lookup has filled it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Resets only the position and the current time. The maximum and the total time stay, so the
     * bar keeps its scale for the same track.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean audioConnected;

    /**
     * Set when a bind is issued and cleared in onStop. It prevents overlapping bind calls.
     */
    private boolean audioBindRequested;

    private AudioService audioService;

    /**
     * The binder carries a reference to the service. If that reference yields null, the connection
     * is ignored and audioConnected stays false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            audioConnected = true;
            // The seek bar is brought up to date first, before the playlist hand-over below.
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePl = audioService.getPlaylist();
                // If the service has no playlist, this one is handed over. If it holds the same
                // playlist, the service's instance is adopted so both share one current index and
                // state. If it holds another playlist, that one is replaced only when it is not
                // preparing, playing or paused, so playback started elsewhere is never cut off.
                if (servicePl == null || servicePl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Type 2 tags the service's playlist as owned by this screen. STATE_CHANGED
                    // handling and the takeover branch below both check this value.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePl)) {
                    playlist = servicePl;
                } else {
                    AudioService.PlaybackState state = servicePl.playbackState;
                    if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt because the goto, download and delete items depend on which
                // playlist the service now holds.
                supportInvalidateOptionsMenu();

                // Blinking resumes when the service is paused on the track this screen shows.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist of its own, this screen takes over the service's playlist only
                // when the service is on player type 2 and the playlist names this activity. The
                // name matches if it equals the full class name or is contained in it.
                Playlist servicePl = audioService.getPlaylist();
                if (servicePl != null && servicePl.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast30072_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePl.activityClassName) ||
                                thisClassName.contains(servicePl.ownerName)) {
                            playlist = servicePl;
                            // The service's current index becomes the shown track, so reopening
                            // this screen with no playlist shows what the service is on.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connection state is reset. audioBindRequested stays set, so onStart does
            // not bind again until onStop clears it.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * cacheBound is set even when the reference yields no service, so onStart will not bind again
     * until onStop. The shared cache file is made current, then this podcast's cache file is
     * loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is made current before this podcast's own file is loaded.
                // onStart repeats the same two calls when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFileIfNotMarked("Podcast30072_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // The status text shows the cache state of the shown track's url as soon
                        // as that state can be read.
                        refreshCacheStatus(track.uri);

                        // Restore the saved position unless the service is on this track
                        boolean playing = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        if (!playing)
                            restoreProgress(track.uri);
                    }
                    // Menu visibility depends on cache state, which can only be read now that the
                    // service is connected.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBindRequested stays set here as well, mirroring the audio connection.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The service is started so it outlives this activity's binding. If it is already connected,
     * onServiceConnected will not run again, so the seek bar is refreshed at once instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Brings the controls in line with the service's current state without waiting for a
     * broadcast. It follows the same rules as handlePlaybackState, but takes the button state from
     * isPlaying.
     */
    private void syncWithService() {
        if (audioService != null) {
            // When the service is on another playlist or track, the controls show idle whatever
            // state the service is in.
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            // Pause is shown only while the service is actually playing. A paused, stopped or
            // preparing service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();

                CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                updateStatus(state);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();

                updateStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Unlike handlePlaybackState, a stop here also restores the saved position after
                // the reset, so the bar shows where the next play resumes.
                resetSeekBar();
                restoreProgress(getCurrentFile());
                stopBlinking();

                CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                updateStatus(state);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // The buffering message appears only for remote tracks not yet in the cache.
                    // Cached and local tracks start without it.
                    if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Null and empty names never match. Broadcasts with no file name are therefore ignored even
     * while no track is loaded and getCurrentFile returns "".
     */
    private boolean isCurrentFile(String name) {
        return name != null && name.length() > 0 && name.equals(getCurrentFile());
    }

    /**
     * The track url doubles as the key for every cache-service call. It is "" when no playlist or
     * no item exists at trackIndex.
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
     * Does nothing while the cache service is unbound or when the saved position is 0.
     */
    private void restoreProgress(String fileName) {
        // The saved value is put directly on the bar, so it is in the bar's unit, milliseconds,
        // matching the maximum of duration times 1000 set in loadTrack.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                String currentTimeStr = null;
                // The time text changes only when the bar exists, so the text and the bar never
                // show different positions.
                if (getSeekBar() != null) {
                    currentTimeStr = TimeFormatter.formatMillis(progress);
                    seekBar.setProgress(progress);
                }

                if (currentTimeStr != null)
                    setCurrentTime(currentTimeStr);
            }
        }
    }

    /**
     * Shows the cache state of fileName, where STOPPED and READY clear the text. While the cache
     * service is unbound the status is left unchanged.
     */
    private void refreshCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fileName);
            updateStatus(state);
        }
    }

    /**
     * The container's click listener is swapped as well, so a tap anywhere on the buttons area
     * toggles between play and pause.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // All three views are found on first use and kept, since onStop does not clear these
        // references.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            View.OnClickListener listener = showPause ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * False while the cache service is unbound. Queued, running or finished downloads, and a track
     * already playing, cannot be downloaded again.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Counts DOWNLOADING only, not QUEUED. updateMenuItems bases the cancel item on this check,
     * while onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True for QUEUED as well as DOWNLOADING, so cancel is offered as soon as a download is
     * waiting.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Items are shown or hidden from the current cache state. The menu is invalidated only when a
     * visibility actually changed, because this runs on every download progress broadcast.
     */
    private void updateMenuItems() {
        boolean itemsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // A track is downloadable when it is remote and not yet in the cache. Local files and
            // assets therefore never get the download or cancel item.
            boolean downloadable = item != null && item.isRemote() &&
                    !audioCacheService.isDownloaded(fileName);

            if (downloadItem != null) {
                boolean saveEnabled = downloadable && canDownload(fileName);

                if (downloadItem.isVisible() != saveEnabled) {
                    downloadItem.setVisible(saveEnabled);
                    itemsChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean cancelEnabled = downloadable && isDownloading(fileName);

                if (cancelDownloadItem.isVisible() != cancelEnabled) {
                    cancelDownloadItem.setVisible(cancelEnabled);
                    itemsChanged = true;
                }
            }

            if (deleteItem != null) {
                // Delete depends only on whether the file is downloaded, not on downloadable, so
                // any cached file can be deleted.
                boolean deleteEnabled = audioCacheService.isDownloaded(getCurrentFile());

                if (deleteItem.isVisible() != deleteEnabled) {
                    deleteItem.setVisible(deleteEnabled);
                    itemsChanged = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden, and the menu is
            // invalidated only if one of them was visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        }

        // A single invalidate covers any number of visibility changes made above.
        if (itemsChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Shown when the service holds this playlist but its current index differs from the shown
     * track.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            // For example, with the service on this playlist at index 4 and index 2 shown, the
            // item becomes visible; showing index 4 hides it again.
            boolean enabled = audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();

            if (gotoCurrentTrackItem.isVisible() != enabled) {
                gotoCurrentTrackItem.setVisible(enabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * An index with no item, such as -1 or one past the end, returns before trackIndex changes, so
     * the previous track stays shown. trackIndex is set before any view update because
     * getCurrentFile and the cache lookups below read it.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem episode = playlist.getItem(index);
        if (episode == null)
            return;
        trackIndex = index;

        String title = episode.title;
        String content = episode.description;

        String published = "";
        // Parsable dates show as relative spans at minute resolution with abbreviated units. An
        // unparsable date is shown as the raw string. An empty or missing date hides the date
        // view.
        if (episode.date != null && episode.date.length() > 0) {
            Date publishedDate = DateParser.parse(episode.date);
            // The span is measured against the current time when the track loads, so the date text
            // does not update while the screen stays open.
            Date curDate = new Date();
            if (publishedDate != null)
                published = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(), curDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                published = episode.date;
        }

        // Each view is looked up on every load and skipped when absent, so layouts without some of
        // these views still work.
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);
        TextView trackView = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null) {
            // The position is 1-based, so index 0 of a 12-item playlist shows 1 of 12.
            String count = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackView != null) {
                trackView.setText(count);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null)
                trackView.setVisibility(View.GONE);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (published != null && published.length() > 0) {
            if (dateView != null) {
                dateView.setText(published);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        }
        TextView bodyView = (TextView) findViewById(R.id.description_text);
        if (bodyView != null) {
            // Only a null description is replaced with the no_description text. An empty
            // description is shown as empty.
            if (content == null)
                content = getString(R.string.no_description);
            bodyView.setText(content);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artistName = episode.artist;
        // An empty artist hides the heading, the divider line and the text together, so no empty
        // artist row is left on screen.
        if (artistName.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
                artistView.setText(artistName);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }

        // The status shows the new track's cache state first. syncWithService below may then
        // replace it with the playback state.
        refreshCacheStatus(episode.uri);
        CacheItem.CacheState state = getCacheState(episode.uri);
        // The download bar stays visible only while this track is still DOWNLOADING.
        if (state != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Episode duration is in seconds and the seek bar works in milliseconds. For example, 1800
        // s gives a maximum of 1,800,000. A duration of 0 or less leaves the previous maximum and
        // total time in place.
        if (episode.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(episode.duration));
            if (getSeekBar() != null)
                seekBar.setMax(episode.duration * 1000);
        }
        // The bar starts at 0, and a positive saved position for this url is then put on it, so
        // an episode with no saved position does not keep the previous episode's.
        resetSeekBar();
        restoreProgress(episode.uri);

        // These run after trackIndex has changed, so their getCurrentFile and
        // isCurrentTrackPlaying checks refer to the new track.
        updateGotoMenuItem();
        updateMenuItems();
        syncWithService();

        getActivityTitleForAnalytics();
        // The analytics category includes the activity name looked up from podcastId, and the
        // label is the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * Paused blinks the current time. Playing and stopped show the cache state when it is not
     * NONE, falling back to PLAYING or STOPPED. Stopped also resets the position to 0:00.
     */
    private void handlePlaybackState(final AudioService.PlaybackState state) {
        // Pause is shown only for Playing. Paused, Stopped and Preparing show the play button.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            updateStatus(cacheState);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();

            updateStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Unlike syncWithService, a stop here does not restore the saved position after the
            // reset, so the bar stays at 0:00.
            resetSeekBar();
            stopBlinking();

            CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            updateStatus(cacheState);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * With the audio service on this track, the state is stored together with the playback
     * position. Otherwise seekPos stays -1 and only the state is stored. Calls with a null name, no cache
     * service or no playlist are ignored.
     */
    private void saveCacheState(String fileName, CacheItem.CacheState state) {
        if (fileName != null && audioCacheService != null && playlist != null) {
            int seekPos = -1;
            // isCurrentTrackPlaying is also true while the service is paused or stopped on this
            // track, so the position is saved in those states too.
            if (isCurrentTrackPlaying())
                seekPos = audioService.getPosition();
            if (seekPos != -1)
                audioCacheService.setProgressAndState(fileName, seekPos, state);
            else
                audioCacheService.setState(fileName, state);
        }
    }

    /**
     * The BroadcastReceiver class that tracks audio state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Each action is handled on its own. Actions in the filter without a branch here, such
            // as NOW_PLAYING_TEXT_CHANGED, are ignored.
            if ("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which never matches type 2, so such broadcasts
                // reset the controls to idle.
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app130677.extra.CURRENT_ITEM");

                boolean playing = false;
                // A state change counts for this screen only when it comes from player type 2 and
                // the item matches this playlist's current item at the shown index. Any other
                // state resets the controls to idle.
                if (playerType == 2 && playlist != null && currentItem != null) {
                    // Both the playlist's current index and its current item must match, so a
                    // broadcast about a different item counts as not playing.
                    boolean currentItemCorrect = playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                    if (currentItemCorrect) {
                        playing = true;
                        // The STATE extra must be the exact name of a PlaybackState constant. Enum
                        // valueOf throws on any other name and on null.
                        handlePlaybackState(AudioService.PlaybackState.valueOf(stateText));
                        // The goto item is refreshed only when playback starts, since that is when
                        // the service's current index can move away from the shown track.
                        if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing)
                            updateGotoMenuItem();
                    }
                }

                // Anything that did not match returns the controls to idle, even a Playing state
                // for another screen's playlist.
                if (!playing) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);

                    stopBlinking();
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                // Positions are applied only for the shown file and are also saved as that file's
                // progress.
                if (isCurrentFile(fileName)) {
                    // A missing position reads as 0, which moves the bar back to the start and is
                    // saved as well.
                    int seekPos = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.SEEK_POSITION", 0);

                    String currentTimeStr = null;
                    if (getSeekBar() != null) {
                        currentTimeStr = TimeFormatter.formatMillis(seekPos);
                        seekBar.setProgress(seekPos);
                    }

                    if (currentTimeStr != null)
                        setCurrentTime(currentTimeStr);
                    // Stored each time, so the saved position follows playback even after this
                    // screen stops.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, seekPos);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1. loadTrack then returns early because no item exists
                // there, and the shown track stays.
                int trackIdx = intent.getIntExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", -1);
                // Follows the service to its new track unless it is the one already shown.
                if (trackIdx != trackIndex && isPlaylistActive()) {
                    loadTrack(trackIdx);
                }
            } else if ("com.mivorio.dev5592.app130677.broadcast.ERROR".equals(action)) {
                // The error status is shown whenever the audio service is bound, whichever track
                // the error concerns.
                if (audioService != null)
                    updateStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * The BroadcastReceiver class that tracks audio cache changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED names a cache file, not a track url, so it is compared with the two cache
                // file names instead of getCurrentFile.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILENAME");
                // Only the two cache files this activity loads trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30072_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // The other cache broadcasts carry the track url in FROM_URI, and they act only
                // when it equals the shown track's url.
                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                    updateStatus(state);
                    // The DOWNLOADED state is stored, together with the position when the service
                    // is on this track.
                    saveCacheState(fileName, state);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Handled the same way as DOWNLOADED: the bar is hidden, the menu refreshed and
                // DOWNLOADED is shown and stored.
                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                    updateStatus(state);
                    saveCacheState(fileName, state);
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {

                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The deleted message stays for 4.5 s. The status then returns to PLAYING or
                    // PAUSED from the audio service, or otherwise to the cache state of the shown
                    // file.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheState state = audioCacheService.getState(getCurrentFile());
                                            updateStatus(state);
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheState state = audioCacheService.getState(getCurrentFile());
                                        updateStatus(state);
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, while the status text reverts only after the
                    // delay above.
                    Toast.makeText(Podcast30072_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // The progress bar is not hidden here, unlike the downloader's CANCELLED
                    // branch.
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message template; otherwise
                    // the generic ERROR description is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache broadcasts, STATUS_CHANGE names the track in the FILE
                // extra.
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be the exact name of a CacheState constant, or
                        // valueOf throws.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                        updateStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown track's url. DOWNLOADED is in its filter but has
     * no branch here, so a finished download changes nothing through this receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // Missing byte counts read as 0, which selects the unknown-size branch below.
                    long bytesRead = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev5592.app130677.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown. Only the bytes read so far are
                    // shown, and the bar is left unchanged.
                    if (totalSize > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same conversion, so the bar keeps the ratio
                        // of the two long byte counts.
                        setDownloadProgress(TimeFormatter.toProgressUnits(bytesRead), TimeFormatter.toProgressUnits(totalSize));
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menu is checked on every progress update. updateMenuItems invalidates it
                    // only when a visibility actually changes.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    // Unlike the cache service's CANCELLED broadcast, this one also hides the
                    // download bar.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app130677.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    // The bar is hidden whether or not a message came with the error.
                    hideDownloadProgress();
                    updateMenuItems();
                }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Same category string that the play analytics events use.
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /** Toggles the current time text on each tick while blinking. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible flips on every tick, so the text alternates between shown and hidden.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once a second. It reschedules itself only while playing, so a pause
     * does one last update and the loop then ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isActiveTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
                // Positions from another track are not shown, but the loop still reposts itself
                // while the service plays.
                if (isActiveTrack) {
                    int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        String currentTimeStr = TimeFormatter.formatMillis(seekPos);
                        setCurrentTime(currentTimeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Posting through the seek bar keeps the loop on the main thread. After a pause
                // the loop stops here and is restarted by setupSeekBar.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The time text is made visible again so it is never left hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the action bar
        setToolbarTitle(R.string.Podcast30072_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            // Hide the stub if the playback controls could not be inflated
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons and their container open the context menu on a long press.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // Each button starts with its own listener. The container gets its listener later from
            // updatePlayPauseButtons.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looked up only once per instance. The index labels analytics events.
        if (podcastId == -1) {
            // getActivityIndex looks up the index for this podcast's activity name.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app130677.Podcast30072");
        }

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // A saved value of -1 means no track was shown before the activity was recreated.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            // Take the track from the launching intent
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30072_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded here and again from onDelayedAdLoad into the same holder.
        AdLoader.loadBanner(this, adHolder);

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the text color from the toolbar theme until a swatch color arrives through
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and onPrepareOptionsMenu change visibility without
        // searching the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        // A reference stays null when the inflated menu lacks that id, and every later use checks
        // for that.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When share is disabled the item is removed from the menu entirely instead of being
        // hidden.
        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        // dismiss window
        super.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is shown only when the service holds this playlist and its current
        // index is set and differs from the shown track. A current index of -1 means nothing is
        // selected.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int curIdx = playlist.getCurrentIndex();
                boolean itemsChanged = playlistActive && curIdx != -1 && curIdx != trackIndex;
                gotoCurrentTrackItem.setVisible(itemsChanged);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Same rules as updateMenuItems, except cancel also shows for a QUEUED file. Visibility is
        // set without comparing first, since the menu is being prepared anyway.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() &&
                    !audioCacheService.isDownloaded(fileName);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(fileName));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match the items added in onCreateContextMenu. Only the play actions fall through
        // to the analytics event after the switch: 11 with an existing episode, 14 and 15. All
        // others return directly.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        // Each download-and-play request takes a new code from RequestCodes.next()
                        // for its pending play intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast30072.buildPlayPendingIntent(this, playlist, trackIndex, episode.title, requestCode);
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                        else {
                            // While the cache service is unbound, the same request is sent as a
                            // service command with the url, autoplay flag and play intent as
                            // extras.
                            Intent downloadIntent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Plain download without autoplay. While the service is unbound the request goes
                // out as a DOWNLOAD intent with AUTOPLAY set to false.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel needs the bound cache service; there is no intent fallback, so with the
                // service unbound nothing happens.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14:
                // Streams whatever player type the preferences set.
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                // Uses the player type read from the preferences in onStart.
                playTrack(playerType);
                break;
            case 16:
                // Pause is attempted only when the service holds this playlist at the shown index.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 17:
                if (isPlaylistActive()) {
                    // Stop is sent as a service intent, not as a direct call, and only when the
                    // service holds this playlist.
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewinding resets the service position and the saved progress of the service's
                // current item. The seek bar is reset only when the service is on the shown track.
                if (isPlaylistActive()) {
                    // isPlaylistActive has just confirmed the service is bound and on this
                    // playlist, so the seek applies to its current item, which may differ from the
                    // shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // With the service unbound, the delete is sent as a DELETE intent that carries the
                // track url.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast30072");
        return true;
    }

    /**
     * With the cache service unbound or no playlist, the menu shows only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        boolean downloadable = item != null && item.isRemote() &&
                !audioCacheService.isDownloaded(getCurrentFile());

        // Download actions appear only for remote tracks not yet downloaded. Once downloaded, only
        // play, pause and stop apply.
        if (downloadable) {
            // The download entries disappear once a download is queued or running, which is
            // exactly when cancel appears below.
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            // Uses the wider check, so cancel is also offered for a queued download.
            if (isQueuedOrDownloading(getCurrentFile()))
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

            String fileName = getCurrentFile();
            CacheItem.CacheState state;
            boolean currentFileCanStream = false;

            if (audioCacheService != null) {
                state = audioCacheService.getState(fileName);
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                currentFileCanStream = state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED;
            }

            if (currentFileCanStream)
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

            // Pause needs the service playing this track; stop also accepts a paused one.
            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        } else {
            // Play is offered unless this track is already playing, so a paused track offers both
            // play and stop.
            if (audioService != null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // With no audio service, isCurrentTrackPlaying is false, so the check
                // short-circuits before isPlaying and play is always offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
        }

        // Rewind is offered only once the position is past 0.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

        // Delete is offered for any downloaded file, whether or not the download entries were
        // shown.
        if (audioCacheService.isDownloaded(getCurrentFile()))
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items
        switch (item.getItemId()) {
            case R.id.preferences:
                // A changed player type takes effect in the next onStart, which runs when this
                // screen returns to the foreground.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // -1 means no error; otherwise the value holds the id of the string to show in a
                // toast.
                int errorString = -1;
                if (playlist != null) {
                    int curTrack = playlist.getCurrentIndex();
                    if (curTrack != -1) {
                        loadTrack(curTrack);
                    } else {
                        // Currently not playing a podcast
                        errorString = R.string.no_current_track;
                    }
                } else {
                    // Without a playlist there is nothing to jump to.
                    errorString = R.string.error_no_playlist;
                }

                if (errorString != -1)
                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                // Same path as context item 12: a direct call when bound, otherwise a DOWNLOAD
                // intent without autoplay.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Same as context item 13, again without an intent fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                // Same as context item 19.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The share text has the form "title (artist, album, date) url", with missing
                // parts and their commas left out. When there is no playlist, the activity title
                // is shared instead.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        shareText = episode.title;
                        String artistText = episode.artist;
                        String albumText = episode.album;
                        String pubDate = episode.date;
                        boolean hasArtist = artistText != null && artistText.length() > 0;
                        boolean hasAlbum = albumText != null && albumText.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // For example, title T with artist A, no album and a parsable date gives T
                        // (A, formatted date) followed by a space and the url.
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += artistText;
                                if (hasAlbum) {
                                    shareText += ", " + albumText;
                                }
                                if (hasDate) {
                                    Date publishedDate = DateParser.parse(pubDate);
                                    if (publishedDate != null)
                                        shareText += ", " + DateUtils.formatDateTime(Podcast30072_Episode.this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                shareText += albumText;
                                if (hasDate) {
                                    Date publishedDate = DateParser.parse(pubDate);
                                    if (publishedDate != null)
                                        shareText += ", " + DateUtils.formatDateTime(Podcast30072_Episode.this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date publishedDate = DateParser.parse(pubDate);
                                if (publishedDate != null)
                                    shareText += DateUtils.formatDateTime(Podcast30072_Episode.this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            shareText += ")";
                        }
                        // The url is always appended, even when no part in parentheses was added.
                        shareText += " " + episode.uri;
                    }
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                // The share text is wrapped in the listening_to string before it is sent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.stop:
                // Same as context item 17.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev5592.app130677.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same as context item 18: the service rewinds its current item, and the bar
                // resets only when that item is the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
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
     * A new intent replaces the playlist only when the manager has one. A missing or -1
     * TRACK_INDEX keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, return this
            // intent.
            setIntent(intent);

            // A null playlist from the manager keeps the current one, so loadTrack below indexes
            // the playlist this screen already shows.
            Playlist data = Podcast30072_PlaylistManager.getCurrentPlaylist();
            if (data != null)
                playlist = data;

            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Restored in onCreate so the same episode is shown after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The track restored from state takes priority. Otherwise TRACK_INDEX from the launching
        // intent is used, and -1 loads nothing.
        if (playlist == null)
            playlist = Podcast30072_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        // The player type preference is read again on each start, so changes made in preferences
        // apply on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. It is started only by startAndBind
        // when playback is requested. audioBindRequested stops a second bind while the first
        // connection is still pending.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after unbinding in
        // onStop. If it is already bound, the cache files are reloaded instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev5592.app130677.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // activity while it is bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFileIfNotMarked("Podcast30072_cache.dat");
        }

        // Each receiver is registered here only when absent and is unregistered and nulled in
        // onStop. Cache and playback broadcasts are therefore handled only between onStart and
        // onStop.
        if (audioServiceReceiver == null) {
            // The filter lists NOW_PLAYING_TEXT_CHANGED, but AudioServiceReceiver has no branch
            // for it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev5592.app130677.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app130677.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs last so the bar reflects the services' state. It does nothing until the audio
        // service is connected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the service reference is cleared below, because the request
        // receives audioCacheService itself.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding while the bind is only requested also drops a connection that has not arrived
        // yet.
        if (audioConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioConnected = false;
            audioBindRequested = false;
            // The references are cleared here because onServiceDisconnected is not called for an
            // explicit unbind.
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached view references are dropped so that after a restart the views are looked up
        // again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blinker and leaves the time text visible before the base class tears the
        // activity down.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same holder that onCreate used.
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adHolder);
    }

    /**
     * Playback uses one of four paths. Local and asset tracks play directly. Remote tracks play
     * from the cache when downloaded, or stream when the preference is STREAM. Otherwise the track
     * is downloaded with autoplay. Unsupported remote items do nothing. The playlist is handed to
     * the service before any PLAY intent so TRACK_INDEX refers to this playlist.
     */
    private void playTrack(PlayerType playerType) {
        // Nothing is sent and no playlist is handed over for an invalid index or when there is no
        // playlist.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The playlist is handed over whenever the service is bound, replacing any playlist
        // another screen had set.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        if (item.isLocalFile() || item.isAsset()) {
            final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

            // The seek bar value in milliseconds becomes the start position and is also stored as
            // saved progress. Playback therefore resumes where the bar shows, including a position
            // restored from the cache.
            int seekPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekPos);
            // The status shows PLAYING at once, before the service reports back through
            // STATE_CHANGED.
            updateStatus(CacheItem.CacheState.PLAYING);
            // startAndBind delivers the PLAY intent and binds if the service is not yet connected.
            startAndBind(intent);
        } else if (!item.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
                if (audioCacheService.isDownloaded(item.uri)) {
                    final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);

                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(item.uri, seekPos);
                    // If the service is already streaming this file, the status says STREAMING
                    // even though a cached copy exists.
                    boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                    CacheItem.CacheState state = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                    updateStatus(state);
                    startAndBind(intent);
                } else if (playerType == PlayerType.STREAM) {
                    final Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev5592.app130677.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(item.uri, seekPos);
                    // Conversely, a stream request shows PLAYING when the service is already
                    // playing this file from local storage.
                    boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                    CacheItem.CacheState state = playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                    updateStatus(state);
                    startAndBind(intent);
                } else {
                    // Downloading is attempted only if no download is queued or running for this
                    // url and the url is non-empty. The second argument of download is true here,
                    // unlike the plain download actions, which pass false.
                    String fromUri = item.uri;
                    // When a download is already queued, running or finished, or the url is empty,
                    // this branch does nothing and shows no message.
                    if (canDownload(fromUri) && fromUri != null && fromUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The current bar position is saved first, so a later play of this url
                            // starts from it.
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            if (!audioCacheService.download(fromUri, true))
                                Toast.makeText(Podcast30072_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(Podcast30072_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Without the bound cache service no remote item can be played, not even in stream
                // mode.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the seek bar value in milliseconds, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Pause is sent only when the service is on this playlist and track. The cache is marked
     * PAUSED first so status lookups agree before the service's own broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);

            Intent intent = new Intent("com.mivorio.dev5592.app130677.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * True whenever the service holds this playlist at this track index, including while paused or
     * stopped. Callers that need actual playback also check isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        boolean playlistActive = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playlistActive && audioService.currentTrackIndex == trackIndex;
    }
}
